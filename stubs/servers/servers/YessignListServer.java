package servers;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;

/**
 * Stand-in for the yessign trusted-app list server, which is not to be had: 127.0.0.1:PORT serves
 * GET /yessign-cert-client.txt (the file stubs/data/yessign/yessign-cert-client.txt, lines
 * "GW-APP;package;Base64 SHA-256 of the signing certificate") and GET /yessign-cert-client-sig.txt
 * (Base64 of a SHA256withRSA signature over the list's bytes, made on each request with this
 * project's own list key stubs/data/yessign/listPri.der, PKCS#8). publicKey() is the Base64
 * SubjectPublicKeyInfo that verifies it. Client: com.nortevia.xecure.yessign.YessignApplicationUtil.
 */
public final class YessignListServer {
	public static final int PORT = 24580;
	public static final String URL = "http://127.0.0.1:" + PORT;
	private static final File LIST = new File("stubs/data/yessign/yessign-cert-client.txt");
	private static RSAPrivateCrtKey sKey;

	public static synchronized void start() throws Exception {
		if (sKey != null)
			return;
		sKey = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(
				new PKCS8EncodedKeySpec(Files.readAllBytes(new File("stubs/data/yessign/listPri.der").toPath())));
		GatewayServer.listen(PORT, "/", YessignListServer::handle);
	}

	/** The list key's public half, as the client's verifying-key setting takes it. */
	public static String publicKey() throws Exception {
		start();
		BigInteger aModulus = sKey.getModulus(), aExponent = sKey.getPublicExponent();
		return Base64.getEncoder().encodeToString(KeyFactory.getInstance("RSA")
				.generatePublic(new RSAPublicKeySpec(aModulus, aExponent)).getEncoded());
	}

	private static void handle(HttpExchange aExchange) {
		try {
			String aPath = aExchange.getRequestURI().getPath();
			byte[] aAnswer = null;
			int aStatus = 200;
			if (aPath.equals("/" + LIST.getName())) {
				aAnswer = Files.readAllBytes(LIST.toPath());
			} else if (aPath.equals("/yessign-cert-client-sig.txt")) {
				Signature aSignature = Signature.getInstance("SHA256withRSA");
				aSignature.initSign(sKey);
				aSignature.update(Files.readAllBytes(LIST.toPath()));
				aAnswer = Base64.getEncoder().encode(aSignature.sign());
			}
			if (aAnswer == null) {
				aStatus = 404;
				aAnswer = "not found".getBytes(StandardCharsets.UTF_8);
			}
			aExchange.sendResponseHeaders(aStatus, aAnswer.length);
			try (OutputStream aOut = aExchange.getResponseBody()) {
				aOut.write(aAnswer);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			aExchange.close();
		}
	}
}
