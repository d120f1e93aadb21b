package kr.co.mellevan.mobileams.entity;

/**
 * One item of the server's menu XML (request 1001): depth "0" group or "1" child, its sequence,
 * parent sequence, name, page URL, icon name and whether it has children, plus the selection
 * state of its row.
 */
public class MenuItemInfo {
    private String mDepth;
    private String mIconUrl;
    private String mSeq;
    private String mName;
    private String mUrl;
    private String mPrntSeq;
    private String mChildYn;
    private boolean mIsSelected;

    public MenuItemInfo() {}
    public void setDepth(String depth) { mDepth = depth; }
    public String getDepth() { return mDepth; }
    public void setIconUrl(String iconUrl) { mIconUrl = iconUrl; }
    public String getIconUrl() { return mIconUrl; }
    public void setSeq(String seq) { mSeq = seq; }
    public String getSeq() { return mSeq; }
    public void setName(String name) { mName = name; }
    public String getName() { return mName; }
    public void setUrl(String url) { mUrl = url; }
    public String getUrl() { return mUrl; }
    public void setPrntSeq(String prntSeq) { mPrntSeq = prntSeq; }
    public String getPrntSeq() { return mPrntSeq; }
    public void setChildYn(String childYn) { mChildYn = childYn; }
    public String getChildYn() { return mChildYn; }
    public void setIsSelected(boolean isSelected) { mIsSelected = isSelected; }
    public boolean isSelected() { return mIsSelected; }
}
