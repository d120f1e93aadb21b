package servers;

import static com.selvetra.icrp.KSICRProtocolBase.HEADER_LENGTH;
import static com.selvetra.icrp.KSICRProtocolBase.getIndex;
import static com.selvetra.icrp.KSICRProtocolBase.getType;
import static com.selvetra.icrp.KSICRProtocolBase.parseLength;
import static com.selvetra.icrp.KSICRProtocolBase.reply;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the certificate relay of the phone-to-phone copy (not to be had): 127.0.0.1:{@value #PORT}, plain
 * TCP, one request and one reply per connection, in the framing of com.selvetra.icrp.KSICRProtocolBase (described
 * there). Transfers are kept by their index, which the number shown to the receiving user names:
 * <ul>
 * <li>R1 (the receiving phone): registers the index, SC101. Extra data other than the default 5 zero bytes is the
 * receiving user's resident registration number and must be one (13 digits: a date of birth, then 1-8 and six
 * digits), else SE211.</li>
 * <li>S1, S2 (the sending side, with the number the user read to it): keeps the encrypted payload under a
 * registered index, SC301; SE204 for a number nobody registered. An S2 request type with bit 1 set carries a KM
 * pair.</li>
 * <li>R2: hands the upload over once, SC201 (SC203 with a KM pair) and the payload, then forgets the index; SE202
 * while nothing is uploaded; SE204 for an index not registered or already handed over.</li>
 * </ul>
 * It never sees the number, so it cannot open what it relays.
 */
public final class RelayServer {
	public static final int PORT = 29500;
	static final String RESIDENT_NUMBER = "\\d{2}(0[1-9]|1[0-2])(0[1-9]|[12]\\d|3[01])[1-8]\\d{6}";
	/** Index to what it holds: empty when registered, else a KM flag byte and the encrypted payload. */
	private static final Map<String, byte[]> sHeld = new ConcurrentHashMap<>();
	private static ServerSocket sServer;

	private RelayServer() {
	}

	/** Starts the relay once per JVM. */
	public static synchronized void start() throws IOException {
		if (sServer == null) {
			sServer = XKE2EServer.listen(PORT, "relay", RelayServer::serve);
		}
	}

	private static void serve(Socket pSocket) {
		try (Socket aSocket = pSocket) {
			DataInputStream aIn = new DataInputStream(aSocket.getInputStream());
			byte[] aHeader = new byte[HEADER_LENGTH];
			aIn.readFully(aHeader);
			byte[] aBody = new byte[parseLength(aHeader)];
			aIn.readFully(aBody);
			aSocket.getOutputStream().write(answer(getType(aHeader), getIndex(aHeader), aBody));
		} catch (Exception e) {
			// a request that cannot be read: the client sees the connection closed
		}
	}

	static synchronized byte[] answer(String aType, String aIndex, byte[] aBody) {
		byte[] aNone = new byte[0];
		byte[] aHeld = sHeld.get(aIndex);
		if (aType.equals("R1")) {
			if (!Arrays.equals(aBody, new byte[5]) && !new String(aBody, StandardCharsets.UTF_8).matches(RESIDENT_NUMBER))
				return reply(aType, aIndex, "SE211", "not a resident registration number", aNone);
			sHeld.put(aIndex, aNone);
			return reply(aType, aIndex, "SC101", "registered", aNone);
		}
		if (aType.equals("S1") || aType.equals("S2")) {
			if (aHeld == null)
				return reply(aType, aIndex, "SE204", "unknown number", aNone);
			int aStart = 0;
			boolean aKm = false;
			if (aType.equals("S2")) {
				aKm = (ByteBuffer.wrap(aBody).getInt() & 1) != 0;
				aStart = 4;
				for (int i = 0; i < 2; i++)
					aStart += 4 + ByteBuffer.wrap(aBody, aStart, 4).getInt();
			}
			byte[] aKept = new byte[1 + aBody.length - aStart];
			aKept[0] = (byte) (aKm ? 1 : 0);
			System.arraycopy(aBody, aStart, aKept, 1, aBody.length - aStart);
			sHeld.put(aIndex, aKept);
			return reply(aType, aIndex, "SC301", "uploaded", aNone);
		}
		if (aType.equals("R2")) {
			if (aHeld == null)
				return reply(aType, aIndex, "SE204", "unknown number", aNone);
			if (aHeld.length == 0)
				return reply(aType, aIndex, "SE202", "nothing uploaded yet", aNone);
			sHeld.remove(aIndex);
			return reply(aType, aIndex, aHeld[0] == 1 ? "SC203" : "SC201", "handed over", Arrays.copyOfRange(aHeld, 1, aHeld.length));
		}
		return reply(aType, aIndex, "SE200", "unknown request", aNone);
	}
}
