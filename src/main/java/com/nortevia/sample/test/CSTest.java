/*
 * Provides a screen for running the encrypt, send and decrypt round trip by hand. The text typed
 * in the message field is prefixed with "abc=", encrypted for the gateway, and sent to the test
 * page as a query. The page's reply is then decrypted and shown. onCreate wires two buttons and,
 * two seconds later, sets up the core config, the keypad library and the agent attributes before
 * it enables the encrypt button. A click shows a progress dialog and passes testblockEnc by
 * reflection to XCoreWrapperAsyncCaller, and testblockEnc posts its view updates through
 * runOnUiThread. A decrypted reply of exactly "certmgr" opens the certificate manager screen.
 */
package com.nortevia.sample.test;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.nortevia.XSXKXCS_Sample.R;
import com.nortevia.xecure.XecureSmart;
import com.nortevia.xecure.ui.crypto.XecureSmartCertMgr;
import com.nortevia.xecure.util.XCoreWrapperAsyncCaller;
import com.nortevia.xecure.util.XCoreWrapperAsyncParam;
import com.nortevia.xecure.util.XUtil;
import com.nortevia.xecurekeypad.XKCoreWrapperToJni;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URLEncoder;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class CSTest extends Activity {

	/**
	 * Filled in onCreate and fetched again at the start of each testblockEnc call.
	 */
	private XecureSmart 	mXecureSmart = null;

	private String 			mCipher =  null;
	/**
	 * Comma-separated certificate authority names, passed unchanged as the last argument of
	 * BlockEncEx.
	 */
	private String 			mCaName = "Root CA,XecurePKI51 ca,cn=CA131000010,pki50ca,CA131000002Test,CA131000002,CA131000010,"
			+ "Nortevia CA 3.0,NorteviaCA,yessignCA,yessignCA-OCSP,signGATE CA,SignKorea CA,CrossCertCA,CrossCertCA-Test2,"
			+ "3280TestCAServer,NCASignCA,TradeSignCA,yessignCA-TEST,lotto test CA,NCATESTSign,SignGateFTCA,SignKorea Test CA,TestTradeSignCA,"
			+ "Nortevia Demo CA,mma ca,병무청 인증기관,MND CA,signGATE FTCA02,.ROOT.CA.KT.BCN.BU,CA974000001,setest CA,3280TestCAServer";

	//***** 복호화된 응답수신.
	private String			mDecipher = null;

	private String			mMessage;
	private TextView		mResultTv;
	private TextView		mCipherMsg;

	private EditText		mMsgEV;

	private Button			mTestBlockBtn;

	private Button			mTestSignDataOpenBtn;

	//***** 테스트 서버의 정보
	private String 			mURL = "http://192.168.70.154:8888/xecuresmart";
	private String 			mXgateAddr = "192.168.70.154:3028:3029";
	/**
	 * Used twice: as the target path handed to BlockEncEx and as the page path appended to mURL
	 * for the HTTP request.
	 */
	private String 			mPath = "/testuser/cstest/android_response_xml1.jsp";

	//***** ProgressDialog를 위한 ID
	private static final int 	DIALOG_BLOCK_ENC = 0;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		//***** 기본 레이아웃 설정장.
		setContentView( R.layout.test_cs );
		// The test server and gateway addresses are settings (defaults: the fixed ones above).
		SharedPreferences aSettings = getSharedPreferences( "cs_test", MODE_PRIVATE );
		// Reads the same "cs_test" file as the background service; "xgate_addr" is shared with it,
		// while the base URL key here is "url" rather than the service's "service_url".
		mURL = aSettings.getString( "url", mURL );
		mXgateAddr = aSettings.getString( "xgate_addr", mXgateAddr );

		//***** Button에 레이아웃 설정.
		mTestBlockBtn = (Button) findViewById( R.id.test_block_btn );
		mTestSignDataOpenBtn = (Button ) findViewById( R.id.test_open_sign_data_btn );

		//***** XecureSmart 객체 얻기.
		mXecureSmart = XecureSmart.getInstance( );

		mMsgEV = (EditText) findViewById( R.id.test_msg_et );

		mResultTv = (TextView) findViewById( R.id.test_result_tv );
		mCipherMsg = (TextView) findViewById( R.id.test_cipher_msg_tv );

		//***** Button에 Click Listener 설정.
		mTestBlockBtn.setOnClickListener( new View.OnClickListener(	) {

			@Override
			public void onClick( View arg0 ) {

				callBlockEncAsync( );
			}

		});

		//***** Button에 Click Listener 설정.
		mTestSignDataOpenBtn.setOnClickListener( new Button.OnClickListener( ) {

			@Override
			public void onClick( View arg0 ) {

				startActivity( new Intent( CSTest.this, CSTestChild.class ) );
			}

		});

		//***** 공인인증서, 저장경로등을 설정한다.
		mTestBlockBtn.setEnabled( false );
		// The encrypt button stays disabled until this delayed run finishes, so no click can reach
		// BlockEncEx before the agent attributes are set.
		Handler		aHandler = new Handler( );
		aHandler.postDelayed(

				new Runnable( ) {

					@Override
					public void run( ) {

						// Order matters: the core config and keypad library are set up first, then
						// the agent attributes, and only after that is the button enabled.
						XUtil.initializeXecureCoreConfig( getApplicationContext( ) );
						XKCoreWrapperToJni.initializeLibrary( CSTest.this );

						initializeAgent( );
						mTestBlockBtn.setEnabled( true );
					}

				}, 2000 );
	}

	/**
	 * Called by showDialog the first time an id is used. The Activity keeps the returned dialog
	 * and reuses it, and any id other than DIALOG_BLOCK_ENC returns null.
	 */
	protected Dialog onCreateDialog( int id ) {

		ProgressDialog	aProgressDialog = null;

		switch( id ) {
			case DIALOG_BLOCK_ENC :
				aProgressDialog = new ProgressDialog( this );
				aProgressDialog.setMessage( "암호화 처리중입니다." );
				aProgressDialog.setIndeterminate( true );
				// Cancelable, so the user can close it with Back; the round trip keeps running
				// regardless.
				aProgressDialog.setCancelable( true );
				aProgressDialog.show( );
				break;

			default :
				break;
		}

		return aProgressDialog;
	}

	private void testblockEnc( ) {

		mMessage = "abc=";
		// The Editable is turned into text by concatenation, so an empty field yields just "abc=".
		mMessage += mMsgEV.getText( );

		Log.d( "CSTest", "Blocked before!!!!!!!!!!!!!" );

		//***** 암호화.
		mXecureSmart = XecureSmart.getInstance( );
		// Passes "GET" as the method and mPath as the target; the returned cipher text is what
		// gets URL-encoded into the request below.
		mCipher = mXecureSmart.BlockEncEx( mXgateAddr, mPath, mMessage, "GET", mCaName );
		Log.d( "CSTest", "Blocked after!!!!!!!!!!!!!" );
		Log.d( "CSTest", "mCipher::" + mCipher );

		// The text view may only be touched on the main thread, so the update is posted there
		// instead of being set directly.
		this.runOnUiThread( new Runnable( ) {

			@Override
			public void run( ) {

				mCipherMsg.setText( mCipher );
			}

		} );

		//***** 테스트 서버로 암호화된 메시지 전송.
		String		aURL = null;
		HttpClient aHttpclient = new DefaultHttpClient( );

		try
		{
			// The request URL is mURL followed by mPath, then "?q=" with the URL-encoded cipher
			// text, then "&charset=utf8".
			aURL = mURL + mPath + "?q=" + URLEncoder.encode( mCipher ) + "&charset=utf8";
			HttpGet		aHttpGet = new HttpGet( aURL );
			Log.d( "CSTest", "Request::" +  aHttpGet.getURI( ) );
			ResponseHandler< String >	aResponseHandler = new BasicResponseHandler( );
			// BasicResponseHandler throws HttpResponseException, an IOException, for any status of
			// 300 or above, so an error page is handled by the catch below rather than decrypted.
			String		aResponseBody = aHttpclient.execute( aHttpGet, aResponseHandler );
			Log.d( "CSTest", "Resposne Body:::" + aResponseBody );

			Log.d( "CSTest", "----------------------------------------" );
			// Trimming removes whitespace and line breaks around the page output before BlockDec
			// sees it.
			mDecipher = mXecureSmart.BlockDec( mXgateAddr, aResponseBody.trim( ) );
			Log.d( "CSTest", "mDecipher:::" + mDecipher );

			this.runOnUiThread( new Runnable( ) {

				@Override
				public void run( ) {

					mResultTv.setText( mDecipher );
				}

			});

			Log.d( "CSTest", "----------------------------------------" );
			Log.d( "CSTest", "mResultTv.getText()::" +  mResultTv.getText( ) );

			//***** 메시지 판단.
			if( "certmgr".equals( mDecipher ) ) {
				// Only an exact, case-sensitive "certmgr" opens the certificate manager; calling
				// equals on the literal also copes with a null mDecipher.
				Intent aIntent = new Intent( CSTest.this, XecureSmartCertMgr.class );
				startActivity( aIntent );
			}
		}
		catch ( IOException e )
		{
			Log.d( "XecureSmart", "IOException on http connection" );
		}
		finally
		{
			// Pairs with the showDialog call in callBlockEncAsync; because it sits in finally, the
			// dialog closes after a success, an IOException or any other exception thrown in the
			// try block.
			dismissDialog( DIALOG_BLOCK_ENC );
			// This runs in the finally block, so the client is shut down on every path.
			aHttpclient.getConnectionManager( ).shutdown( );
		}
	}

	/**
	 * Shows the progress dialog, then hands testblockEnc to XCoreWrapperAsyncCaller instead of
	 * calling it directly from the click handler.
	 */
	private void callBlockEncAsync( ) {

		showDialog( DIALOG_BLOCK_ENC );

		try
		{
			// The lookup is by name string with no parameter types, so the string must keep
			// matching the private method; a rename or added parameter makes this throw
			// NoSuchMethodException, which is only logged.
			Method		aMethod = CSTest.class.getDeclaredMethod( "testblockEnc" );
			// Pairs the method with this Activity as the object it is invoked on.
			XCoreWrapperAsyncParam		aXCoreWrapperParam = new XCoreWrapperAsyncParam( aMethod, this );
			XCoreWrapperAsyncCaller		aCaller = new XCoreWrapperAsyncCaller( );
			aCaller.execute( aXCoreWrapperParam );
		}
		catch( NoSuchMethodException e )
		{
			Log.d( "XecureSmart", "NoSuchMethodException in Asyncronous method" );
		}
	}

	/**
	 * Sets the agent attributes on the shared XecureSmart instance; called once from the delayed
	 * start-up run, before the encrypt button is enabled.
	 */
	private void initializeAgent( ) {

		mXecureSmart.SetAttribute( "id", "XecureWeb" );
		mXecureSmart.SetAttribute( "type", "null" );
		// The license and sec_context values are long hex strings passed to SetAttribute exactly
		// as written.
		mXecureSmart.SetAttribute( "license", "3082072b020101310b300906052b0e03021a05003082010706092a864886f70d010701a081f90481f6313a6d6572637572792e736f6674666f72756d2e636f2e6b723a5665726966795369676e6564446174612c46696c65536967679b1c2b2d1222e4464d0045b597e9bc88e71d53bd69db9d44721a6a3f24206cc11c292e16c145b3c3b02e66a42aa3179fa9774ab48514ab3b9f1e930ba55051f4d29581b063c8407f6bf134edd449b80f46707182e05fbc14a01d829f890bb1007d0611bafeb38179cfc665b9e6cb4f192f787047d5da2cd87ded21cf19a4c842dd620d8a241365d31aec77092a79aceb622e91bb9d9905c14271e3a28d4d828d73d49401e5b8fa60a4b23466dc502b424a5235d6f4a7f4672af87378f698fcd76776c2236ee5f6c46e7b3e44d68f8513fe8209774a2bf7806a863c7a519138711919d3dbe6012b249afe1cd96cd3db6516d77e771db825de439fd8b9682fc7eaed8ae76648664a4894c879d327de15f456854108a535d5e0ceab543df24b87d944149a057e291bc7c534dde0ab78fb59e4074cd6fbd5032394191f71f4948219340756d667bbf0539415f1540226a10c7283168f7032269e13072f5f6bf72245937843663d55651369aecd5d18364d02a90c29ff512394dbebb08ab8c60cfabc841e4dc09ee1e0d01bf4fa575eb257c73360f3b829247397c9692c1fe4e95d0365e8281c632a739f116680ba041468069af19cab958267934e5fda3bdb7603d8ba1d1c6be6b8d5280990a84139c663192a0029a1dcae93b62710fa3a9af0a53093176f4fd3e248def0bbf6183ef71d7be0eab1bdb879b6e7d2fc90d315a26b52d65090ecf0fdd635754d9921da495beef283ace0d09d4a03351a1ae6b10ebd831d72504d8650a7d7741fa050ec894cec5489951d5f35ea641c4f5b29a8e5a73943c5504a217c3ad5b566e31272ad85ccb0869f397b584e8b1c72343dcf84c44d8192b7b637c0ba4fe7edfc80fe1fa37bbc8fb87c7f68381400b5c04979c6e402e63f422af9e48ccd6ef18cd61cd8c9ec336745487971ff82ba3c06669880652012531f284dad7c89204460624a84068de36c8fcfb01e454af44a2546ea6ffa2bce678cb2a89286968b93cd5d7b8ef37b5595ce482920be609047b24dbb521930adfaa3e1ca8e95bd504f513193bb3d17aee028ea615f639c827513a84fbd6912e111998e44deb3e77ef36366cb0b00aa1af68e42dc5acb20e5c655ffcca9ac0913fa309495fa4a46958df2ff5501259700cf22192d40fb3909c4175bef15df8e80eb03f2cff00a8ae9c10f54f62c845cf4521735d9c79dbaee8aa2156fab8baa73e279d8aff5786a03590e28072f069404fcc1947604db210134e4fd54e5bd6d45753391ffb28ed65e3a92067fda7901a5633952cfd984dd84bb64a3dccaef5b08cd72710b0ed2e573bdb12b360cfc3c283a4adfe4c8769027d2cf2c68cb1b25afbe430463e08cfd4d8a366cbd9d4af9f7108e127a8cbe760842d64e19afeb660ed6ae7e0db41d2a1ff9874cee0751ef86d4598e13ec7a633307887d7d09ddf2e69c4d1cbe7bd36b62f3bdbfbf69ec72a139e55d367a2756a97db8be6ae2c03bc5a1a8380e540342b116fd5aab8e421b0e26fb0e1ae8f5825ac39ab8193480ff4f9cb86bbd8e389e7fd5e57a29867ae6b834a37138747b7434e868c86e4f920d86e418403d95b64e9df78dd789b420b888b90b61ac2f76dd8d9d3d22dc25733213eeba79afd98d1ab849c2f33c9e285e54ea5a0cf2c37b58700aad2090eccd2519004850f3bca276c02ab03b56b739efb25b3084c665fa13bab69e91532a633f776bff7d4288bc736a9f2a796fe99e2de04c6f18c265897ac01f83ef2ff3dc7d25cb2ade93a1430d093ed03ddf6c8f869b254c6f093a092c2f3abdd68bdac099f191e2a25447438a4a996ecfd3e0493cc42f5f4afcedee3cef85ee3205b47dd9e285480ca818219429f51371947c09507db2a6175d60d69f844f9d269f9c3f5f75b0365d3d243679f7398e7d3d1c053893e79e3c617898c55989b5b3811850af38b4f0ff9968dd7cfbe952625e1abb7c51542ee81741e76119db05f968fc92bae8566c63107ba3c5e725a507b53932088e1fae44c901260e2821c9117cb36153266e599f423218bc492a6691cb10d4492f3dd7fba462cb1477274af6bff4eb74e17be566e3dcbe37ce690310d699a15f3604687d59c796f81e73079b1bf392067eb1473cc26862c1d920698d3add46c4d4769f4eeb11d777b4a193fa9cd1577d75ff25a0e55a4ebb5bd47b1896cef474764f9b7892397293c148c0ea3c8d572417d03f6ab56b750135e6756d4a34aec0c620359507693a6fb5d43c0a76df83a0813d545f2e64f7c5c1a5d494f22f31fd42e899f5d90efc8653cbd16c7b5501e97657cd97728d6e7375caabaf66735faabf56444b09a4e5a919bfe5eb0643a3e44e187c1d1b2fb5ace5df9957a4594687eb69853ec4660ce49c40c572a0f708aeeca04d0685f460439482d2496a21e0ada7ce67decf106487b50f32f15884f0e96821119b05637ff4bf092b1d517497af18e332" );
		// Comma-separated list of storage kinds.
		mXecureSmart.SetAttribute( "storage", "hard,removable,pkcs11" );
		mXecureSmart.SetAttribute( "sec_option", "0:hard:iccard"); // number and type of secure storage
		mXecureSmart.SetAttribute( "seckey", "XW_SKS_SFVIRTUAL_DRIVER");
		mXecureSmart.SetAttribute( "sec_context", "30820647020101310b300906052b0e03021a0500302306092a864886f70d010701a01604147265617665722e736f6674666f72756d2e636f6da0820467308204633082034ba003020102020107300d06092a864886f70d01010505003077310b3009060355040613024b52311e301c060355040a1315536f6674666f72756d20436f72706f726174696f6e3121301f06035504031318536f6674666f72756d20526f6f7420417574686f726974793125302306092a864886f70d010901161663616d617374657240736f6674666f72756d2e636f6d301e170d3034303431393030303030305a170d3333303131333030303030305a308192310b3009060355040613024b52311e301c060355040a1315536f6674666f72756d20436f72706f726174696f6e311e301c060355040b1315536563757269747920524e44204469766973696f6e311c301a06035504031313536f6674666f72756d205075626c69632043413125302306092a864886f70d010901161663616d617374657240736f6674666f72756d2e636f6d30820121300d06092a864886f70d01010105000382010e00308201090282010043340b4e1f2f30d6634c818e9fa4b35c199e0628503dbe0d1f5ad2c05890a918408dc330c991083bc7cdfc50021303c04afab4cb522d22fced11d1be6559835f1f000d466120cff97a2a80e4fdf972ac127f9bb8e8ddb84974323e4cb822c5f15b22f82da3de6ef61a0b6798ca49a85af3d8f8298912b4d26411e2e1635c081a3306931716c5e56b279c4d36068a4b645c10aa582693086e14132ba67fb03526312790261f9c641993e2ffc3fd9e8df3efebfddecd722e874d6366ad1252ac0d8bddb5674533cc2717a7342e5cfb18f8a301e7196ca33d6c3bb7e1f1e4bee34f5358af6ae0fd52a9fc3bdd4925f5eab7db6628e24738f6c882bb0aaa0e10afbf0203010001a381de3081db301f0603551d2304183016801409b5e27e7d2ac24a8f56bb67accebb93f5318fd3301d0603551d0e041604142e49ab278ae8c8af977537de8b74bb240e0d275f300e0603551d0f0101ff04040302010630120603551d130101ff040830060101ff02010030750603551d1f046e306c306aa068a06686646c6461703a2f2f6c6461702e736f6674666f72756d2e636f6d3a3338392f434e3d58656375726543524c505542432c4f553d536563757269747920524e44204469766973696f6e2c4f3d536f6674666f72756d20436f72706f726174696f6e2c433d4b52300d06092a864886f70d010105050003820101003ce700a0492b225b1665d9c73d84c34f7a5faad7b397ed49231f030e4e0e91953a607bd9006425373d490ef3ba1cf47810ca8c22fabe0c609f93823efdede64744458e910267f9f857c907318e286da6c131c9dd5fada43fd8cfdf6bd1b1b239338cea83eb6b6893b88fbcfd8e86a677b7270ad96be5a82b40569efc2dda6df4bcd642d067183186d6cace6c8f73b80f30b57acb3bcd5cbbc51307922d5edb38cb0d90c3917a8e37534183ba10f403c1c034287f39442df795050f39d78ddad97da8a43f02d7641549af9b5d68908e49faa8a1597cfed4a43baadd42c8fe4fd44c96d314df56147b8a7fa6ba65ffdee9ed3a5da52ef9ac7f9ca5afb633e1ccdf318201a33082019f020101307c3077310b3009060355040613024b52311e301c060355040a1315536f6674666f72756d20436f72706f726174696f6e3121301f06035504031318536f6674666f72756d20526f6f7420417574686f726974793125302306092a864886f70d010901161663616d617374657240736f6674666f72756d2e636f6d020107300906052b0e03021a0500300d06092a864886f70d0101010500048201000e1c302b83a002ac95434a1f33b5907f1641d5bb444ff190608a182c89a1668875236bc90713677754c956041c956b79b4218a6ca3c776c0a152236d6d58a70b7ab220d5c56181165052da2201969e4aea705eea07320135086ad66f3224a972e222c289c197769a283d74b1ab2b5ff4871bff2c9590e7259a1def18c47eba3275a8b974774089b6be4b43702c7ea8bc3c4eba77f9ac81018168ceb0366a00038a83254df56e893dd761abe735c1f3ccc75bfb7efc21a19b0e55c0e590b19ce0d013d3db47ea22280ef13f375cbbd4d673cb2d553bf7d390668685abb889940a9e00d28a0b618df8b53f67e628bb303430c527585507ebd79d6605d4e577450b");
	}
}
