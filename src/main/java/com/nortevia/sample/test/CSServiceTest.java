/*
 * Runs as an unbound background service that repeats one round trip every four seconds for as long
 * as it exists. Each round encrypts a counter message for a gateway, sends the cipher text to a
 * web page as a query parameter and decrypts the page's reply. onCreate reads the gateway and
 * server addresses from the private "cs_test" preferences and starts a Timer whose task calls
 * testblockEnc on the timer's single thread. onDestroy cancels that Timer.
 */
package com.nortevia.sample.test;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.nortevia.xecure.XecureSmart;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class CSServiceTest extends Service {

	private XecureSmart 	mXecureSmart = XecureSmart.getInstance( );

	private String 			mCipher =  null;
	/**
	 * Comma-separated certificate authority names, passed unchanged as the last argument of every
	 * BlockEncEx call.
	 */
	private String 			mCaName = "Root CA,XecurePKI51 ca,cn=CA131000010,pki50ca,CA131000002Test,CA131000002,CA131000010,"
			+ "Nortevia CA 3.0,NorteviaCA,yessignCA,yessignCA-OCSP,signGATE CA,SignKorea CA,CrossCertCA,CrossCertCA-Test2,"
			+ "3280TestCAServer,NCASignCA,TradeSignCA,yessignCA-TEST,lotto test CA,NCATESTSign,SignGateFTCA,SignKorea Test CA,TestTradeSignCA,"
			+ "Nortevia Demo CA,mma ca,병무청 인증기관,MND CA,signGATE FTCA02,.ROOT.CA.KT.BCN.BU,CA974000001,setest CA,3280TestCAServer";

	//***** 복호화된 응답수신.
	private String			mDecipher = null;
	private String			mMessage;


	//***** 테스트 서버의 정보
	private String 			mXgateAddr = "xgate.example:10443:8080";
	/**
	 * Base address for the HTTP request; testblockEnc appends a fixed page path to it, while mPath
	 * is only what BlockEncEx receives.
	 */
	private String 			mURL = "http://xgate.example:8080";
	private String 			mPath = "/XecureDemo/jsp/xecure_test/other_iphone_response_xml.jsp";

	//***** 응답받기 Timer 클래스
	private Timer				mTimer = new Timer( );

	//***** Count
	private int				mCount = 0;

	@Override
	public IBinder onBind( Intent i ) {
		Log.d( "BackgroundService", "onBind" );

		// Returning null means no client can bind, so the service only runs through start
		// requests.
		return null;
	}

	@Override
	public void onCreate() {
		Log.d( "BackgroundService", "onCreate" );
		// The gateway and its web server are settings (defaults: the fixed ones of this sample).
		SharedPreferences aSettings = getSharedPreferences( "cs_test", MODE_PRIVATE );
		mXgateAddr = aSettings.getString( "xgate_addr", mXgateAddr );
		mURL = aSettings.getString( "service_url", mURL );

		// Delay 0 and period 4000 ms: the first round runs at once, and later rounds are timed
		// from scheduled start times, so a slow request can be followed by rounds run back to
		// back.
		mTimer.scheduleAtFixedRate( new TimerTask() {

			@Override
			public void run() {
				testblockEnc( );
			}

		}, 0, 4000 );

		return;
	}

	@Override
	public void onDestroy() {
		Log.d( "BackgroundService", "onDestroy" );
		if( mTimer != null )
			mTimer.cancel( );
	}

	@Override
	public int onStartCommand( Intent i, int f, int s ) {
		Log.d( "BackgroundService", "onStartCommand" );
		// With START_NOT_STICKY, the system does not recreate the service after killing its
		// process unless it is started again.
		return Service.START_NOT_STICKY;
	}

	private void testblockEnc( ) {

		//***** Timeout에 따라서 반복실행.
		mMessage = "aParam=";
		// Pre-increment, so the first message is "aParam=Count is : 1", then 2, and so on.
		mMessage += "Count is : " + ++mCount;

		//***** 암호화.
		mCipher = mXecureSmart.BlockEncEx( mXgateAddr, mPath, mMessage, "GET", mCaName );
		Log.d( "BackgroundService", "mCipher::" + mCipher );

		//***** 테스트 서버로 암호화된 메시지 전송.
		String		aURL = null;
		HttpClient	aHttpclient = new DefaultHttpClient( );
		try
		{
			// The cipher text is URL-encoded so characters such as '+', '/' and '=' survive as one
			// query value; the one-argument encode uses the platform default charset.
			aURL = mURL + "/XecureDemo/jsp/xecure_test/other_iphone_response_xml.jsp?q=" + URLEncoder.encode( mCipher );
			HttpGet		aHttpGet = new HttpGet( aURL );
			Log.d( "BackgroundService", "Request::" +  aHttpGet.getURI( ) );
			ResponseHandler< String >	aResponseHandler = new BasicResponseHandler( );
			// BasicResponseHandler returns the body as a string and throws HttpResponseException,
			// an IOException, for any status of 300 or above, so that case lands in the catch
			// below.
			String		aResponseBody = aHttpclient.execute( aHttpGet, aResponseHandler );
			Log.d( "BackgroundService", "Resposne Body:::" + aResponseBody );

			Log.d( "BackgroundService", "----------------------------------------" );
			// Trimming drops whitespace and line breaks around the page output before it is
			// decrypted.
			mDecipher = mXecureSmart.BlockDec( mXgateAddr, aResponseBody.trim( ) );

			//***** 메시지 판단.
			Log.d( "BackgroundService", "mDecipher:::" + mDecipher );
		}
		catch ( IOException e )
		{
			// A failed round is only logged; the next timer tick tries again with the next count.
			Log.d( "XecureSmart", "IOException on http connection" );
		}
		finally
		{
			aHttpclient.getConnectionManager( ).shutdown( );
		}
	}

}
