package com.nortevia.xecure.util;

import java.util.ArrayList;

/**
 * Reads the text of CertMgr.getCertTree: one certificate per record, records separated by "\n",
 * fields by "\t"; a missing value is an empty field.
 */
public class XDetailDataParser {
	public static ArrayList<XDetailData> parse(String pTree, int pType) {
		return parse(pTree, pType, -1);
	}

	public static ArrayList<XDetailData> parse(String pTree, int pType, int pMediaID) {
		ArrayList<XDetailData> aList = new ArrayList<XDetailData>();
		if (pTree == null)
			return aList;
		for (String aRecord : pTree.split("\n")) {
			if (aRecord.length() == 0)
				continue;
			XDetailData aData = new XDetailData(aRecord.split("\t", -1), pType);
			aData.mMediaID = pMediaID;
			aList.add(aData);
		}
		return aList;
	}
}
