/*
 * Runs the client side of a certificate relay exchange with one server over KSConnection. The
 * export and import methods report every outcome as a Hashtable with CODE and MESSAGE entries
 * instead of throwing. Export sends a local certificate and its encrypted private key as an S1 or
 * S2 request. Import takes two calls on the same instance: import1 fetches seed info, stores the
 * auth number and the seed key and IV in fields, and sends R1; import2 reuses those fields to send
 * R2, and readResponse decrypts the returned certificate with them.
 */
package com.selvetra.icrp;

import android.content.Context;

import com.selvetra.ks.KSCertificate;
import com.selvetra.ks.KSCertificateManager;
import com.selvetra.ks.KSConnection;
import com.selvetra.ks.KSConnectionException;
import com.selvetra.ks.KSException;
import com.selvetra.ks.KSUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public class KSICRProtocol extends KSICRProtocolBase {
    /**
     * Auth number taken from the seed info in import1 and sent again in the R2 request of import2.
     * It stays null until import1 runs, so import2 depends on import1 having run first on the same
     * instance.
     */
    private byte[] randomNumber = null;
    /**
     * Set by import1 from the seed info's USERRANDOMVALUE entry, and copied into the import1
     * result as RANDOMNUMBER when the response code starts with SC.
     */
    public String userRandomValue = null;
    /**
     * import1 replaces seedIv and seedKey with the seed info's SEED_IV and SEED_SECRETKEY;
     * readResponse decrypts an R2 SC201 or SC203 body with them.
     */
    private byte[] seedIv = new byte[16];
    private byte[] seedKey = new byte[16];
    /**
     * Extra bytes sent with the R1, R2 and S2 requests. The constructors put a new 5-byte array
     * here when no extra data is given.
     */
    private byte[] extraData = null;
    private String serverHost = null;
    private int serverPort = 0;
    /**
     * One connection per phase: connection1 carries R1, connection2 carries R2, and connection
     * carries both exports. Each is kept in a field so that close() can reach it.
     */
    KSConnection connection1 = null;
    KSConnection connection2 = null;
    KSConnection connection = null;

    /**
     * @param host : 서버 주소
     * @param port : 서버 Port
     */
    public KSICRProtocol(String host, int port) {
        serverHost = host;
        serverPort = port;
        // The two-argument constructor always uses a 5-byte array, the same as the other
        // constructors when extraDataIn is null.
        extraData = new byte[5];
    }

    /**
     * @param host        : 서버 주소
     * @param port        : 서버 Port
     * @param extraDataIn : 추가정보. 없을 경우 null
     */
    public KSICRProtocol(String host, int port, byte[] extraDataIn) {
        serverHost = host;
        serverPort = port;

        if (extraDataIn == null)
            this.extraData = new byte[5];
        else
            this.extraData = extraDataIn;
    }

    /**
     * @param host        : 서버 주소
     * @param port        : 서버 Port
     * @param extraDataIn : 추가정보. 없을 경우 null
     * @param bKmIssued   : 암호화 인증서 발급 가능할 경우
     */
    public KSICRProtocol(String host, int port, byte[] extraDataIn, boolean bKmIssued) {
        serverHost = host;
        serverPort = port;
        // kmIssued is inherited. export2 reads it to choose request type 2 or 3 instead of 0 or 1.
        kmIssued = bKmIssued;

        if (extraDataIn == null)
            this.extraData = new byte[5];
        else
            this.extraData = extraDataIn;
    }

    /**
     * Reads one reply from a connection whose request was already sent: first a fixed 44-byte
     * header holding the type and the length, then a body of that length. Each failure returns
     * early with its own CODE and MESSAGE. The caller still owns the connection and closes it.
     */
    private Hashtable readResponse(KSConnection connection) {

        byte[] dataPlusType = new byte[44];
        Hashtable result = new Hashtable();

        ////////////////////////////////////////////
        // Receiving the ICRP Data
        //////////////////////////////////////////

        try {
            connection.receiveHeader(dataPlusType);
        } catch (IOException e) {
            e.printStackTrace();
            result.put("CODE", "NT301");
            result.put("MESSAGE", "Data receiving is fail");
            return result;
        }

        ////////////////////////////////////////////
        // Parsing Type
        //////////////////////////////////////////

        String Type = getType(dataPlusType);

        // Only the four known types pass. Any other header yields PT202 before the length is
        // parsed.
        if (!Type.equals("R1") && !Type.equals("R2") && !Type.equals("S1") && !Type.equals("S2")) {
            result.put("CODE", "PT202");
            result.put("MESSAGE", "Invalid type");
            return result;
        }

        ////////////////////////////////////////////
        // Parsing Length
        //////////////////////////////////////////

        int dataLength; // result data's length

        try {
            dataLength = parseLength(dataPlusType);
        } catch (KSICRProtocolException e) {
            e.printStackTrace();
            result.put("CODE", "PT205");
            result.put("MESSAGE", "Picking length fail");
            return result;
        }

        // A negative parsed length is reported as the same PT205 that a parse exception gives.
        if (dataLength < 0) {
            result.put("CODE", "PT205");
            result.put("MESSAGE", "Picking length fail");
            return result;
        }

        ////////////////////////////////////////////
        // Receiving Data
        //////////////////////////////////////////

        byte[] data;

        // A very large declared length could exhaust memory here, so OutOfMemoryError is caught
        // and mapped to PT205 instead of ending the thread.
        try {
            data = new byte[dataLength];
        } catch (OutOfMemoryError e) {
            result.put("CODE", "PT205");
            result.put("MESSAGE", "Picking length fail");
            return result;
        }

        try {
            connection.receiveData(data);
        } catch (IOException e) {
            e.printStackTrace();
            result.put("CODE", "NT301");
            result.put("MESSAGE", "Data receiving is fail");
            return result;
        }

        // For R1, S1 and S2 replies, the server's code and message make up the whole result. Only
        // an R2 reply with SC201 or SC203 adds key material below, and any other R2 code returns
        // just CODE and MESSAGE.
        String Message = getMessage(data);
        String Code = getCode(data);

        result.put("CODE", Code);
        result.put("MESSAGE", Message);

        if (Type.equals("R2")) {
            // --- success ---
            if (Code.equals("SC201")) {
                byte[] certPlusKey;
                byte[] cert, key;

                try {
                    // Decrypts with seedIv and seedKey as import1 left them. A parse failure maps
                    // to PT206 and a crypto failure to PT201, and either one replaces the server's
                    // code in the result.
                    certPlusKey = decryptCertAndKey(data, seedIv, seedKey);
                } catch (KSICRProtocolException e) {
                    e.printStackTrace();
                    result.put("CODE", "PT206");
                    result.put("MESSAGE", "Picking certPlusKey fail");
                    return result;
                } catch (KSException e) {
                    e.printStackTrace();
                    result.put("CODE", "PT201");
                    result.put("MESSAGE", "Decryption fail");
                    return result;
                }

                // SC201 yields a certificate and a key, stored as byte arrays under CERT and KEY.
                cert = extractCert(certPlusKey);
                key = extractKey(certPlusKey);

                result.put("CERT", cert);
                result.put("KEY", key);
            } else if (Code.equals("SC203")) {
                byte[] certPlusKey;
                byte[] cert, key;

                try {
                    certPlusKey = decryptCertAndKey(data, seedIv, seedKey);
                } catch (KSICRProtocolException e) {
                    e.printStackTrace();
                    result.put("CODE", "PT206");
                    result.put("MESSAGE", "Picking certPlusKey fail");
                    return result;
                } catch (KSException e) {
                    e.printStackTrace();
                    result.put("CODE", "PT201");
                    result.put("MESSAGE", "Decryption fail");
                    return result;
                }

                cert = extractCert(certPlusKey);
                key = extractKey(certPlusKey);

                byte[] kmCert, kmKey;
                // SC203 also carries a KM certificate and key, added as KMCERT and KMKEY next to
                // CERT and KEY.
                kmCert = extractKmCert(certPlusKey);
                kmKey = extractKmKey(certPlusKey);

                result.put("CERT", cert);
                result.put("KEY", key);
                result.put("KMCERT", kmCert);
                result.put("KMKEY", kmKey);
            }
        }

        return result;
    }

    /**
     * Closes connection1, then connection2, then connection, skipping nulls. A
     * KSConnectionException is swallowed, and the closes after the one that threw are not
     * attempted.
     */
    public void close() {
        try {
            if (connection1 != null)
                connection1.close();

            if (connection2 != null)
                connection2.close();

            if (connection != null)
                connection.close();
        } catch (KSConnectionException e) { /* skip */ }
    }


    /**
     * Sends cert and the encrypted key as an S1 request tagged with userId over a new connection,
     * then returns the server's reply from readResponse. Failing to build or encrypt the request
     * gives PT204 or PT200, and failing to connect or send gives NT300 or NT302; none of these
     * reads a reply.
     */
    public Hashtable export1(byte[] cert, byte[] keyEncryptedWithAuthNum, String userId) {
        Hashtable result = new Hashtable();
        byte[] encryptedRequest;
        byte[] payload;
        payload = buildPayload(cert, keyEncryptedWithAuthNum);

        try {
            encryptedRequest = encryptPayload("S1", userId, payload);
        } catch (KSICRProtocolException e) {
            result.put("CODE", "PT204");
            result.put("MESSAGE", "Making index fail");
            return result;
        } catch (KSException e) {
            e.printStackTrace();
            result.put("CODE", "PT200");
            result.put("MESSAGE", "Encryption fail");
            return result;
        }

        try {
            connection = new KSConnection(serverHost, serverPort);
        } catch (KSConnectionException k) {
            k.printStackTrace();
            result.put("CODE", "NT300");
            result.put("MESSAGE", "Server Connection Fail");
            return result;
        }

        try {
            // Data Sending -------------------------------------------------------------------
            connection.send(encryptedRequest);
        }    // Data Sending Error -------------------------------------------------------------
        catch (IOException e) {
            e.printStackTrace();
            result.put("CODE", "NT302");
            result.put("MESSAGE", "Data Sending is fail");

            // On a send failure the connection is closed, and the result is returned whether or
            // not the close throws.
            try {
                connection.close();
                return result;
            } catch (KSConnectionException k) {
                return result;
            }
        }


        // Response Data ------------------------------------------------------------------
        result = readResponse(connection);

        // The connection is closed after the reply is read; a failing close does not change the
        // result returned.
        try {
            connection.close();
        } catch (KSConnectionException k) { }

        return result;
    }

    /**
     * Builds an S2 request from a KSCertificate. The type combines two flags, whether the
     * certificate has a KM certificate and whether kmIssued is set. For example, no KM certificate
     * with kmIssued false gives 0 and with kmIssued true gives 2; a KM certificate gives 1 or 3.
     */
    public Hashtable export2(KSCertificate cert, String userId) {
        Hashtable result = new Hashtable();
        byte[] payload;
        byte[] encryptedRequest;
        byte[] rawCert = cert.getCertByteArray();
        byte[] keyEncryptedWithAuthNum = KSCertificateManager.getPri(cert);
        int type;

        if (KSCertificateManager.getKmCert(cert) == null) {
            payload = buildPayload(rawCert, keyEncryptedWithAuthNum);
            type = (kmIssued == true) ? 2 : 0;
        } else {
            // With a KM certificate, the payload also carries the KM certificate and the KM
            // private key.
            payload = buildPayload(rawCert, keyEncryptedWithAuthNum, KSCertificateManager.getKmCert(cert), KSCertificateManager.getKmPri(cert));
            type = (kmIssued == true) ? 3 : 1;
        }

        try {
            // The subject DN is turned into bytes with the platform charset, decoded as UTF-8, and
            // encoded again as UTF-8 for the request.
            String subject = new String(cert.getSubjectDn().getBytes(), "UTF-8");

            encryptedRequest = encryptRequest("S2", userId, extraData, type, subject.getBytes("UTF-8"), payload);

        } catch (KSICRProtocolException e) {
            result.put("CODE", "PT204");
            result.put("MESSAGE", "Making index fail");
            return result;
        } catch (KSException e) {
            result.put("CODE", "PT200");
            result.put("MESSAGE", "Encryption fail");
            return result;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            encryptedRequest = null;
        }

        try {
            connection = new KSConnection(serverHost, serverPort);
        } catch (KSConnectionException k) {
            result.put("CODE", "NT300");
            result.put("MESSAGE", "Server Connection Fail");
            return result;
        }

        try {
            connection.send(encryptedRequest);
        } catch (IOException e) {
            e.printStackTrace();
            result.put("CODE", "NT302");
            result.put("MESSAGE", "Data Sending is fail");

            try {
                connection.close();
            } catch (KSConnectionException k) {
            }

            return result;
        }

        result = readResponse(connection);

        try {
            connection.close();
        } catch (KSConnectionException k) {
        }

        return result;
    }

    /**
     * Reads the certificate file at the path KSUtil builds from the pair name. An IOException is
     * only printed; the buffer then stays null, and a null buffer is reported as
     * KSICRProtocolException without a message.
     */
    public byte[] getCert(String certPairName) throws KSICRProtocolException {
        byte[] certFileBuffer = null;

        try {
            certFileBuffer = KSUtil.readFile(KSUtil.makeCertFilePath(certPairName));
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (certFileBuffer == null)
            throw new KSICRProtocolException();

        return certFileBuffer;
    }

    /**
     * Same as getCert, but reads the key file path.
     */
    public byte[] getKey(String certPairName) throws KSICRProtocolException {
        byte[] keyFileBuffer = null;

        try {
            keyFileBuffer = KSUtil.readFile(KSUtil.makeKeyFilePath(certPairName));
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (keyFileBuffer == null)
            throw new KSICRProtocolException();

        return keyFileBuffer;
    }

    /**
     * First half of import. It fetches seed info and keeps the auth number, the user random value,
     * and the seed key and IV in fields for import2 and readResponse. It then sends R1 over
     * connection1 and returns the server's reply.
     */
    public Hashtable import1() {

        Hashtable result = new Hashtable();

        Hashtable rs = requestSeedInfo();
        randomNumber = extractAuthNumber(rs);
        userRandomValue = (String) rs.get("USERRANDOMVALUE");
        seedKey = (byte[]) rs.get("SEED_SECRETKEY");
        seedIv = (byte[]) rs.get("SEED_IV");

        byte[] rawrequest;
        try {
            // If the R1 request cannot be built, NL108 is returned with a Korean user message, and
            // no connection is opened.
            rawrequest = encryptRequest("R1", randomNumber, extraData);
        } catch (KSICRProtocolException e) {
            result.put("CODE", "NL108");
            result.put("MESSAGE", "인증번호생성에 문제가 있어, 생성되지 않았습니다. 인증서 가져오기 요청성공을 먼저 수행 하세요.");
            return result;
        }

        try {
            connection1 = new KSConnection(serverHost, serverPort);
        } catch (KSConnectionException k) {
            result.put("CODE", "NT300");
            result.put("MESSAGE", "Server Connection Fail");
            return result;
        }

        try {
            connection1.send(rawrequest);
        } catch (IOException e) {
            result.put("CODE", "NT302");
            result.put("MESSAGE", "Data Sending is fail");

            try {
                connection1.close();
            } catch (KSConnectionException k) {
            }

            return result;
        }

        result = readResponse(connection1);

        // Only a code starting with SC gets RANDOMNUMBER added. connection1 is closed either way.
        if (!((String) result.get("CODE")).substring(0, 2).equals("SC")) {
            try {
                connection1.close();
            } catch (KSConnectionException k) {
            }
        } else {
            result.put("RANDOMNUMBER", userRandomValue);
            try {
                connection1.close();
            } catch (KSConnectionException k) {
            }
        }

        return result;
    }

    /**
     * Second half of import. It sends an R2 request built from the auth number that import1 stored
     * and returns the reply. readResponse adds CERT and KEY to that reply, and also KMCERT and
     * KMKEY for SC203. If the request cannot be built it returns NL108, and a connection or send
     * failure gives NT300 or NT302.
     */
    public Hashtable import2() {
        byte[] rawrequest;
        Hashtable result = new Hashtable();

        try {
            rawrequest = encryptRequest("R2", randomNumber, extraData);
        } catch (KSICRProtocolException e) {
            result.put("CODE", "NL108");
            result.put("MESSAGE", "인증번호생성에 문제가 있어, 생성되지 않았습니다. 인증서 가져오기 요청성공을 먼저 수행 하세요.");
            return result;
        }

        try {
            connection2 = new KSConnection(serverHost, serverPort);
        } catch (KSConnectionException k) {
            result.put("CODE", "NT300");
            result.put("MESSAGE", "Server Connection Fail");
            return result;
        }

        try {
            connection2.send(rawrequest);
        } catch (IOException e) {
            result.put("CODE", "NT302");
            result.put("MESSAGE", "Data Sending is fail");

            try {
                connection2.close();
            } catch (KSConnectionException k) {
                k.printStackTrace();
            }

            return result;
        }

        // connection2 is closed after the reply is read, on both branches.
        result = readResponse(connection2);

        if (!((String) result.get("CODE")).substring(0, 1).equals("SC")) {
            try {
                connection2.close();
            } catch (KSConnectionException k) {
            }
        } else {
            try {
                connection2.close();
            } catch (KSConnectionException k) {
            }
        }

        return result;
    }

    /**
     * The overloads all delegate to KSCertificateManager. They differ in whether a certName is
     * passed, and in whether a KM certificate and key are saved as well, through
     * saveCertAndKey_Sign_Km.
     */
    public boolean saveCertAndKey(String certName, byte[] cert, byte[] key, Context context)
            throws IOException {
        return KSCertificateManager.saveCertAndKey(certName, cert, key, context);
    }

    public boolean saveCertAndKey(byte[] cert, byte[] key, Context context) throws IOException {
        return KSCertificateManager.saveCertAndKey(cert, key, context);
    }

    public boolean saveCertAndKey(byte[] cert, byte[] key, byte[] kmcert, byte[] kmkey, Context context) throws IOException {
        return KSCertificateManager.saveCertAndKey_Sign_Km(cert, key, kmcert, kmkey, context);
    }
}
