/*
 * Lets the user pick one of two built-in test certificate sets with a radio group, shows the
 * subject RDN of the picked set, and hands that set on to XCSTestExportCertificate. Each selection
 * decodes the Base64 certificate and key strings into DER bytes, replaces the held XCSCertificate
 * with a new one initialised from them, and writes its subject RDN into a TextView. The next
 * button releases the certificate object and drops the decoded bytes, then starts the export
 * screen with the Base64 strings as extras. The export screen's result code is copied onto this
 * activity's result before it finishes. The fields are shared between the two loaders, so
 * whichever loader ran last decides what is shown and what is sent.
 */
package com.nortevia.xecurecertshare.sample;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.nortevia.XSXKXCS_Sample.R;
import com.nortevia.xecurecertshare.client.XCSCertificate;
import com.nortevia.xecurecertshare.util.XCSBase64;

/**
 * Registers itself as the radio group's listener, so a change of selection reloads the certificate
 * set and the displayed RDN.
 */
public class XCSExportSelectCertificate extends Activity implements RadioGroup.OnCheckedChangeListener
{
	TextView mSelectCertificateSubjectRDN;
	
	/**
	 * Built anew on every selection; the previous instance has releaseObject called before it is
	 * replaced, and again in clearMemory.
	 */
	private XCSCertificate  mXCSCertificate		= null;
	/**
	 * Base64 text of the signing certificate, sent as the CertString extra, so it must still hold
	 * the last selected set when next is pressed.
	 */
	private String mCertString = null;
	private String mKeyString =null;
	/**
	 * The KM strings are set only by the GPKI loader and reset to null by the NPKI loader, so the
	 * KM extras always match the current selection.
	 */
	private String mKMCertString=null;
	private String mKMKeyString=null;
	/**
	 * Decoded DER forms of the four strings; they are passed to initialize and set to null by
	 * clearMemory.
	 */
	private byte[] mCertificateDER=null;
	private byte[] mKeyDER=null;
	private byte[] mKMCertificateDER=null;
	private byte[] mKMKeyDER=null;
	/**
	 * Besides holding the shown RDN, a non-null value here marks that mXCSCertificate was built
	 * and must be released before it is replaced or on exit. It starts null, so the first load
	 * releases nothing.
	 */
	private String subjectRDN=null;
	private RadioGroup mCertificateGroup;
	String edit_xcsurl = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_certificate_type);
		// The listener is attached before the first load. The NPKI set is then loaded directly, so
		// the text shows an RDN before the user touches the radio group.
		mCertificateGroup = (RadioGroup)findViewById(R.id.CertificateSelector); 
		mCertificateGroup.setOnCheckedChangeListener(this);
		getNPKICertificateSubjectRDN();
	}
	
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		// Reacts only to the certificate selector; any other checked id inside it leaves the
		// current set as it is.
		if(group == mCertificateGroup)
		{
			if(checkedId == R.id.NPKISelect)
			{
				getNPKICertificateSubjectRDN();
			}
			else if(checkedId == R.id.GPKISelect)
			{
				getGPKICertificateSubjectRDN();
			}
		}
	}
	
	/**
	 * Only next_button does anything; any other view id falls to the default branch and is
	 * ignored.
	 */
	public void mOnClick(View v)
	{
        switch(v.getId())
        {
	        case R.id.next_button:
	        {
	        	// Releases the certificate object and drops the DER arrays before leaving. The
	        	// Base64 strings survive this call, and the extras below are built from them.
	        	clearMemory();
	        	
	    		Intent intent = new Intent(this, XCSTestExportCertificate.class);
	    		// For the NPKI set the KM strings are null.
	    		intent.putExtra("CertString", mCertString);
	    		intent.putExtra("KeyString", mKeyString);
	    		intent.putExtra("KMCertString", mKMCertString);
	    		intent.putExtra("KMKeyString", mKMKeyString);
	    		// The URL is passed through unchanged from the intent that started this activity;
	    		// the edit_xcsurl field is not used for it.
	    		intent.putExtra("edit_xcsurl", getIntent().getStringExtra("edit_xcsurl"));
	    		// Request code 10000 lets onActivityResult recognise the answer coming back from
	    		// the export screen.
	    		startActivityForResult(intent, EXTRA_REQUEST_XCS_IMPORTCERTIFICATE);
	        }
	    	break;
	    	
	        default:
	        	break;
        }
	}
	
    private void getNPKICertificateSubjectRDN()
    {
    	mCertString = "MIIFxTCCBK2gAwIBAgIDPw2yMA0GCSqGSIb3DQEBCwUAMFcxCzAJBgNVBAYTAmtyMRAwDgYDVQQKDAd5ZXNzaWduMRUwEwYDVQQLDAxBY2NyZWRpdGVkQ0ExHzAdBgNVBAMMFnllc3NpZ25DQS1UZXN0IENsYXNzIDIwHhcNMTQwNjI2MTUwMDAwWhcNMTQwODI4MTQ1OTU5WjB9MQswCQYDVQQGEwJrcjEQMA4GA1UECgwHeWVzc2lnbjEUMBIGA1UECwwLcGVyc29uYWw0SUIxEjAQBgNVBAsMCVNPRlRGT1JVTTEyMDAGA1UEAwwpWGVjdXJlQ2VydFNoYXJlVGVzdCgpMDA5MDA0MjAxNDA1MjcxMTA3MzAwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQCbhJ1RcVAlEqDVF+DtGV+fJ92gXMI40qHQtKQMSWkel8uWPCXMA0o31zncLgp9ZF84QzNPcszMALivaGZer68FF3RtxruO1V8Xn0ClqAW6ldQTNMx/rn1E1uOxa7f41jS/T/2HfDgEmsusXRS8f9uAsy6lW7Vm2m+o6bM4PqX9KIuoWIBtvQZtumgS4TOjmU3hgdtjlYxoSB8sA7DbOUEMuuZg8+C6WS10xBw7DfpoKc1UymJTORk9j92f4j00UhJxAISLV9c6ON/Kq6BMPGwesKFktDboxv6vKttKoloD5wFf2WWGD3nY99VV/5EXX2Mgakc0naL2MDPOoCopWXuNAgMBAAGjggJyMIICbjCBkwYDVR0jBIGLMIGIgBQUj6BKC6Xz5vfMJkaxkNJdgJzS9KFtpGswaTELMAkGA1UEBhMCS1IxDTALBgNVBAoMBEtJU0ExLjAsBgNVBAsMJUtvcmVhIENlcnRpZmljYXRpb24gQXV0aG9yaXR5IENlbnRyYWwxGzAZBgNVBAMMEktpc2EgVGVzdCBSb290Q0EgNYIBJTAdBgNVHQ4EFgQUY8bAzJDORnQVHjf3IQ3Hs+I9FRIwDgYDVR0PAQH/BAQDAgbAMH4GA1UdIAEB/wR0MHIwcAYJKoMajJpFAQEEMGMwMAYIKwYBBQUHAgIwJB4ix3QAIMd4yZ3BHLKUACDC3NXYxqkAIMd4yZ3BHMeFssiy5DAvBggrBgEFBQcCARYjaHR0cDovL3Nub29weS55ZXNzaWduLm9yLmtyL2Nwcy5odG0wcgYDVR0RBGswaaBnBgkqgxqMmkQKAQGgWjBYDBNYZWN1cmVDZXJ0U2hhcmVUZXN0MEEwPwYKKoMajJpECgEBATAxMAsGCWCGSAFlAwQCAaAiBCD3KoVOr3amqJOqPv1CDIfMSKjKFEREEAFi4Uau2kiwNTB1BgNVHR8EbjBsMGqgaKBmhmRsZGFwOi8vc25vb3B5Lnllc3NpZ24ub3Iua3I6NjAyMC9vdT1kcDE2cDE3LG91PUFjY3JlZGl0ZWRDQSxvPXllc3NpZ24sYz1rcj9jZXJ0aWZpY2F0ZVJldm9jYXRpb25MaXN0MDwGCCsGAQUFBwEBBDAwLjAsBggrBgEFBQcwAYYgaHR0cDovL3Nub29weS55ZXNzaWduLm9yLmtyOjQ2MTIwDQYJKoZIhvcNAQELBQADggEBAFe/4ePuStI4BvNxitxQF0f7W1sATV8reBvZAaVg+AzwZooPGr1niqdxCKF4V6EzMWzmFNXbe4I1i0mdwkIN5mGRMqQFowu3jdZzAc2S4W0xeZR4AEtzTHdXMHVKBkQTkX/MDCguvr7+9u8GvhDjj0o/5+zJPza5t8/lHe69TP8jLOIJRwae4M4vizD+dDzjgRJlRDeRX4BfmyHsWMIEgPUwM7QXMXo1W8lc1G0RrrDsmPSozAtRNRYnJ4uXKxo9q5pq0kB1rLsOo/N1icYXEzLr1umuHdZ5eIrJPbtHv+tMcUi2Fs4AIJ5e9IzQW9u2Jamjbn8ma1xEetSzVZYsErQ=";
		
    	mKeyString = "MIIFEDAaBggqgxqMmkQBDzAOBAgqAz7KcIsbNAICCAAEggTw+TcW5jcQrShMbBYlcgdE0gS1RHM1y7Sl2ivFmW0njyD34UzSb2RcOD4Upru5QLlxW6Ponrg9BDx/JRn6zclRVTUKcldZ8XRis+0TOgU/aJis4rvqBxr1QUvuzv+nRijzOMADvBLR6qecwjyaNWOxUiPFPtjCmtISXKlcTJyKZmRG2FbnNslJ2CuCak+QirxGYsl9i87WNOPh57I5YArCr56vPUDvnKfNGFtnmACOt8yG2woQmOW//mO+TR8K1YyRBCzhN+oPQz2QgqXi/VZ0UvTf8mvn+E3w10GvnABxA3aeXR8YQM3Kkh1J6SA4h0+rIR74cFtot0Ob55qrhhfft6zYsvfuQxmrl6WZSQ8f1enubZw+3tz8yU2d84ywg0xiAe7y5GQTJ58DTmxRdn3VOdANL8v+fflZpIrA0OZBluD8f5sxfES2RWH0+n1pHyaU+kJQGjk/fLrdCr89nh+6NyhNKOJtCHSG+MmXakuVDM+Fkl+tlCzm0FuHJeHTxK6cs3JoB5xxW8PK2NEWC2JMoPNDXFhQ7neFwv9MiP4mcDtWkFunSm7yVlpzhipUTJbhazxOSCLJxpYgY41yiutXww80E0s1T6QN1n6hQRMhSmHPOJ6uFKGOlbkG3mgXTi9ATiJ+bf+RP10/QBCuH+iYEalHvnrcotthh22GC5uIbae+7BDbKceXAJuKlWJ6Rz7+SFzPAc+IQW/Uzrc8P2KzOCAoiykMr/PjBF/NkVxo13XUkV749ZgybGbKiLhwlM09hfBi6M80EuUgE/lfhdI+enkYizjMUoMtomPAPNZQDqYxwDXXp0bdKsbguqRszgSKP8gDI/aVrDTBFE7IhJ+a+k7eXvlyJbqnS+TQBlxl70OKYoeWrNqb9MzquIJlbOyRLOtcyj80mT/jwsWOqW5SqzWaGwjZOBPXN+oc6W2AUVbOaFJyKiacWVg/Xwxwm2BTBEgp+nWh/slh04fWwpnaLS2uTDgFGCr87+0KNFUHArN+YqwIV8R7ABOeuVNvakfzwOxVbTYFkft1l4QG73hX/0F5HKnkPxSnqwpkvUspUobmFzDsS0ejzlSixA4pbfezbtbWvoOKeOlmaCvVaYXz15WpJ5H4+qBIb9xSM237m3NJh7FrKk5lxaoX9EVu6YBhHxu0Cti5P6OyMMXA7qR2uG/auF//Tk9m1q57ICGMnAlWwO+L0Vc1FdCFRh0i3YoilgDKTcpdfTJTTZeDlPb4yzYNh8watTLqP2E8onrnytQQ/n+H6M/h8k2RlwyYGnj2mWRy3KN8/Q+luMdG6yTySjKaE9tuq21LuWz2JhGy3u/piltQq8DDsj7EnCEOlFFdqrb7WzysX3hH3nsQjhuRmsiz1Rbcp+7bd7wlKNbRoB5aid622mhL/yij/qkkRXAbQquvn+bF7ocHEdq/X1ihX+UQBLmiLA/K1kkWNFiX5CCevq1Mw3OBGZ9pHwFR3gUxxBFe9W3Kc/DJ2D/qpomGrubiTNj9xGU5Eg5nZSaI02YWVMhhYpCxjSCRso0aGXJ8NIsiL1QAYZ43CTnvHspbDQ1SQQdHEsyvJ+Oml7GlkVWAtKdXEWjBKC4C691GAqnEbUL33oTIwJp/m0kCfwBLPWVkW55Naw+4GFtY8TP0rWQNouaeeVbrKhgQ9ahelX+bdgP62tR5bz02RufuxoVwFA==";
    
        // Decoding runs on every selection, so switching back and forth rebuilds the arrays each
        // time instead of reusing them.
        mCertificateDER = XCSBase64.decode(mCertString);
        mKeyDER = XCSBase64.decode(mKeyString);
        // The NPKI set has no KM pair: drop one a GPKI selection left.
        mKMCertString = null;
        mKMKeyString = null;
        mKMCertificateDER = null;
        mKMKeyDER = null;

    	// Releases the object built by the previous selection. On the first call, from onCreate,
    	// subjectRDN is still null, so nothing is released.
    	if (subjectRDN != null)
    	{
    		mXCSCertificate.releaseObject();
    	}
    	// Each selection gets a fresh object, initialised once with the current arrays;
    	// getSubjectRDN is read only after initialize has run.
    	mXCSCertificate = new XCSCertificate();
    	// initialize receives only the signing pair.
    	mXCSCertificate.initialize(mCertificateDER, mKeyDER, mKMCertificateDER, mKMKeyDER);
    	subjectRDN = mXCSCertificate.getSubjectRDN();
    	
    	// The view is looked up again on every load; the field only keeps the result of the last
    	// lookup.
    	mSelectCertificateSubjectRDN = (TextView)findViewById(R.id.SelectCertificateInfo);
    	mSelectCertificateSubjectRDN.setText(subjectRDN);
    }
    private void getGPKICertificateSubjectRDN()
    {
    	mCertString = "MIIHsTCCBpmgAwIBAgICClcwDQYJKoZIhvcNAQELBQAwNDELMAkGA1UEBhMCa3IxEjAQBgNVBAoMCXNvZnRmb3J1bTERMA8GA1UEAwwIc3ViY2FfMDIwHhcNMTQwNjI2MDgyMDQ4WhcNMTUwNzMxMDgyMDQ4WjA8MQswCQYDVQQGEwJrcjESMBAGA1UECgwJc29mdGZvcnVtMRkwFwYDVQQDDBAwNDYxNDA1MjYwMjYyMzU0MIIEVTCCA0gGCCqDGoyaRAEVMIIDOgKCAQEA06JCkfYAsdIh+IlTv526yLo+Ilez1tY58n1XMQrDlzqVO01R7CWenmf1iufchGF7mVHi1DBCMFOZt2LThUROTJeCbCZHWvu26CA9+EyIcYx1aq/56H9z6UpGbcxLJsBKVL+0Ptqq3qc7tjtNIBh7+/pb/JPyUBIislWm+XoRbb9QfuZgEzWEOj9ZmFi+0b0mVkIhI+lVqEXwyuCScW7fFuJioXkiIR2NAURyiwUmVQMvaiuX/ANPYkrO91K/3AqcjoMEtBPrbxLQphK8SBfzAPuzLMM+kwE1XWYhDcOMwF6H8qmHGUqk2AURmfvM9HvWjlBSZ0W7ax8fKQiE2pp36wIhAMpTRINGvTjp9CqG1MmJIJFj72kkHvm155+rt3vQKeFJAoIBAQCM4Uq369VUmHY1/KpkEijnLoBt1q1ZRl0L2k2LixAe5IYkX7wxDO+PAPl7ejxiACMosJPJinPJj+/w/uQce/YDgu56WY+OjjR3e7ir0bUVYI/TO2MWkako+RbNO5mI2ExiSAF28kQnKq3pjjrdBEiSEtr4rTXA1JQyGKlX8rQKLhUTAxpeWU1g8fmSiNMZFe1pu3krUlX4h6RwF+SnpEAJgHLRufOGuH2auD/51bE/VW6WDK5OjZesn9QtDc8mRQ/a3kg+65QcrgnQKc1MEuHUM9vsYB6Ij+zvxAMKFOA4hlW1aXpIJOccV0PJTteLbdFPqlCU8OckOPGHyMsf32m+AoHhAIXjlmL+GgCHP9s1fAPuHws0PuQcrzqFnc/Bq7wikWYNdkclnArhisW1vhoE0Ql9fh9TfepYZvo5MlWukJPxqZt94u90otHx+/pRcNKQGqGWfnQQd+tPilKVWBphIBy0aaD7nJcTvcC0jV5+sWqQq4fZgA2jl019uusG/sJfP/zFACsZwW8+soBe8qvNTnA4MN9C69uJTeGqeLAR0gFI0IpqaYIovo+eTpAS/OZGwYpM/AILHO/zOZ3n6DrFgoYSm0dBvn/JKf8xrwQucNqfLQ6dBsr4zXjbzLBmfWvNabFNMCcEIBuOmwsO+juM9LlHr3628EJYwNlK33gJlNcGpsPZcZ5MAgMBbCIDggEFAAKCAQAWsLtK20Nsru1dlSVNcx3YlTf7tP/Ne1IfZYgb6hDjs5aPcY8R3c2aMry2DNpLHTMZHNAQg858AaZ2Yz0cbF/en6/spaJUsAqjjo+bz1fz5veWwWWlm1iFTwFoX/Ct/St4DLb7O+6o3PhYjKt3YV/8tqiJ7wxyzidj6ue+2on1ulKUhRRyCrjJL1rf2ezkqmYTeB4R45IbMI7ylYHZd1q1iRbfq0wHaCJWviKPfkjLxZc0iIMq/QuKUS/MNCgGl0jJcYiWnz0Pz2sboXGzXZ+OTlP8f8T1pDYfBjZGbo00JmLGLyQpRLGI7Rz52IoqPX+mkUchWUj7nMXLINn9r3dUo4IBkDCCAYwwHwYDVR0jBBgwFoAUwByr1IXJk6eB4b7sRbA837bAfvcwHQYDVR0OBBYEFGAb6tQWoXx/K4jSiK+BRdLT0xnxMA4GA1UdDwEB/wQEAwIGwDAVBgNVHSAEDjAMMAoGCCqDGoaNIQICMGcGA1UdEQRgMF6gXAYJKoMajJpECgEBoE8wTQwI77yfP++8nz8wQTA/BgoqgxqMmkQKAQEBMDEwCwYJYIZIAWUDBAIBoCIEIPkVVlQS1yYt2Iv4rXRhMmDuafBg3xlOrjiFElkkkBoEMAkGA1UdEwQCMAAwZAYDVR0fBF0wWzBZoFegVYZTbGRhcDovLzE5Mi4xNjguNzAuMTA5OjM4OS9jbj1jYSwgbz1zb2Z0Zm9ydW0sIGM9a3I/Y2VydGlmaWNhdGVSZXZvY2F0aW9ubGlzdDtiaW5hcnkwNgYIKwYBBQUHAQEEKjAoMCYGCCsGAQUFBzABhhpodHRwOi8vMTkyLjE2OC4xMC4zMDoyMDEwMzARBglghkgBhvhCAQEEBAMCBaAwDQYJKoZIhvcNAQELBQADggEBAIPM1dBWUp5l7d724eUXfiwyQ9OheC5YWVie6iW33sIJVV5N8IfPdScv9D8lL+ynfUeuWjv0L8v4KuT+/6Xo814by2BonCF/QOtBq3pMHa5ju8qdJ2Xc7Db03Fddl+g5qKzRsnvPfMh81owN/vb3u0PjSSQkDyqKmP/KXrGrgljicCyO2956vxCQK1NTXMaEiOL4X/n0JMzd1OlOjupQ2G1ZhLuE8bWb+xDqptvS51IJo3oKdJi+xFjdFfBl89deU7if9meEH9U2NlTAuPMhtIF/jEVW0FN0Bzgn6jfPKQMz4qCMG7O8XuxNFJ/K4e2CkRZ/j74OOcTcHgskY91gri8=";
		
    	mKeyString = "MIID0TAbBgkqgxqMmkQBBAIwDgQIipIAQX58h2sCAgQABIIDsBzf0zAO10h8yR/3RROJBZOybuXG6LvBdDWtoWKYxxihdTRgP+tXrIbQvUU/YkWGmX0DGFXhHtljYkMjhN9L/XcGj0hmn0Ce5bE8M6dr8Qwk5vESmlQMPn8/WLs7fc7b1Npm1kZ4bbctT9xfn22zwWwI9Zee71t3fPyfusCfA53kjSydC90i6EcfD1QFDizJYfrPm1q6ZY6W2QuPtvzVgkxJXDItcJWtkXyZgW4/VfOoEMA9Bapl7qjWu8522ns/Jn0a2mZnjUwHzF9dPDy6J290iy49vNtyUs2pE9mFiYyfTdQB+xFuAKkdudFKT9sQaDbTWKjutXK0WX/3DM0SIQIHdo7dRNfiGItmLuetz7ZgLN9Hzm4nrTCppWEdM9AObBAn/oaH2JxxDS+eG7HDslzY0FeGxAOYYi2Mg/PxXOwnyixRVNI+lL9elgfQwgMvvO+IJv3U7JS7axn7/EyWMT6gxSfcT/TFsloXvNi6d5TnVQnudPkBwGPTSOANpTVf6lUS5e2Yk7PRk2dWPjEfQDIrobcDcDqHdxOdsxdiMicHpJsWVueSEIitlwMPVzpHjGyzbhdDY6Rm9tQhesaYvD5nr7LleKfHo23DTUtDVkj4Cium0gLEGTgxzRHW/wZ5I+xHb9fak8rPK9tMaCoXHKc0n60n5pSylM4UBo9qwgK0P14G/mk6hH0ZuT1xggwhvRSeuBPCUKkGekHTsJLh0IrHg7YpdM3CTvaL44yqb8lsMPNOQOieTu/l6VLyx37MbYuni9aFllUNBdGEsAh4ADVOL/cDmqteSi+SojVhWhga5Ulxf4rXmB3fU7QVgsiMLx9vua0HKY9TMXwafyH6pXXwginSZ7E4zJWpYObXTKnXJJivYJMgLhrVNJ5SdDmZCDqDypYurN+RCD46joOUEdeo5SjN02ytgCNCp9UzqpHP5BI7rdfmntIpmX4Ls/34XgHJXvy7yCnoD7umHa6/sVOfcXyv6Pjrb9R+L6ik8WN+HtgUG3yQhD5TaayL4wtOHybDXKlVVk1j794GAVPYQDVwGhsBeyhXoRqoJRB3aXhztneocy8wydmeXju3sd1ey9HIu9P5GwhvVoF9i475HiBJKwB7zJe3mcvF0JCXfHq+fCtq2d0yiB0FQrCshvJZfQoZhaHGjKTU3I6rXlS9IBrNDPeq5eK+km+N52rw7VMf8ZemfrNWx13KlSVn06FT5z6KPOdHYETH7MA7UWLXz25zXYm9Q3PSjUq1NTt6cIqE";
    
		// The GPKI set carries a second certificate and key, for KM, so all four extras are
		// non-null when this set is selected.
		mKMCertString="MIIEfjCCA2agAwIBAgICClgwDQYJKoZIhvcNAQELBQAwNDELMAkGA1UEBhMCa3IxEjAQBgNVBAoMCXNvZnRmb3J1bTERMA8GA1UEAwwIc3ViY2FfMDIwHhcNMTQwNjI2MDgyMDQ4WhcNMTUwNzMxMDgyMDQ4WjA8MQswCQYDVQQGEwJrcjESMBAGA1UECgwJc29mdGZvcnVtMRkwFwYDVQQDDBAwNDYxNDA1MjYwMjYyMzU0MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkF9uZ+fiN72sxFjPTx1CyUElrs4G68dffz0K5anc3LeOvyEYHH5tjdpz5IVzqP0t2gIaZxSzK4X0QkngtXulXBo50I+vgaymNNbQ1lMWEB4RB9Q0c3BXJ4/35zKllcERa3xdbwCafzena17X+mCY4Zy3BrfXF6SdyG6jDExEkFsFXwfrSeiXIOwn+ZiyKxqrds7inhIYeLiucSbnGgk8AbzLsPjSdZwnDJPliR5Bd4gX2884iXXew9aq401oCwsdwfERy31CuVG3qIZiey9XLbILnxhm5Xiibm+RlGdTk1NqY+ZH5WHsH+k/z/nhJhc64npS/rHbzd5hMzUrntGg4wIDAQABo4IBkDCCAYwwHwYDVR0jBBgwFoAUwByr1IXJk6eB4b7sRbA837bAfvcwHQYDVR0OBBYEFI4Ub+ljrlMD5BNSaqmpUpXqP8QXMA4GA1UdDwEB/wQEAwIFIDAVBgNVHSAEDjAMMAoGCCqDGoaNIQICMGcGA1UdEQRgMF6gXAYJKoMajJpECgEBoE8wTQwI77yfP++8nz8wQTA/BgoqgxqMmkQKAQEBMDEwCwYJYIZIAWUDBAIBoCIEIPkVVlQS1yYt2Iv4rXRhMmDuafBg3xlOrjiFElkkkBoEMAkGA1UdEwQCMAAwZAYDVR0fBF0wWzBZoFegVYZTbGRhcDovLzE5Mi4xNjguNzAuMTA5OjM4OS9jbj1jYSwgbz1zb2Z0Zm9ydW0sIGM9a3I/Y2VydGlmaWNhdGVSZXZvY2F0aW9ubGlzdDtiaW5hcnkwNgYIKwYBBQUHAQEEKjAoMCYGCCsGAQUFBzABhhpodHRwOi8vMTkyLjE2OC4xMC4zMDoyMDEwMzARBglghkgBhvhCAQEEBAMCBaAwDQYJKoZIhvcNAQELBQADggEBAKL84bn84HN/YwLuoggFUqEiVT1YsvKDhN2cvFKmnW/sIAx8hjYb+70vvJYFB2FAQ1akqQ4ReEy+AUk8TotcF9VN7q9NnmNp/9ghNlsaGqbij0pY+2eZjR1wPC936WGc+Xr3gzrDayb5Tr/Bm4v7lSJEi4YXlCwhpOvR2u7t99nqaCvryqolmxPb31d06kE4lJzctplhDHRqS9a3Ef2sIo8l0YAgdXXvNkgfv4mYqFbisnGDFyqghMHgCdHjOpf3a3RFECzSWf7HXoLUNrKVJVpafAURt1UWq9ZMHQXH/nPkDg4z7HnTqPPLNIBZw33MGY5c9h93p2j3k0pY8gU53cY=";
    	mKMKeyString="MIIE8TAbBgkqgxqMmkQBBAIwDgQIH8416hmJNqQCAgQABIIE0Evh5B8N/zjSiQcKMqYic74BF1x2wLSfhvqzpW9r6js4SR71JzMNleA6a+BrqPNxkqygBNR89HogwPEUliJ2Bs6zJ7qd4M4r9zNacO4FPCBnMkcBQEPezRX2P6t6wDOb3pnGCsQPxE+d9tPL9mAuP2HFm7WO/k1hY21fdrJfgX+hzQADz10/RE4MxBNBc0GrZQinO0axFncjyXz9XUWKSr8+w1oikzQnZfyXN8rbW/B6vttZROIeBJy1egYIkx+HXBHq6HjvL30s0nOs8nuvQKiv78Z6ppElGpLlq5PXnCx7hqgQKphl81+HHM70bv/H1EEaezvEl9qyUISXh4jqyKQJfR8V8CmGwBP1NVmGgWDmR5ygpgGiRJepxgLCRIQ27CpYBEwJLZFw5kZ167l7blq1QaBqsbotjprI8xr/pVV4bbiaY+eV8+hWGbHzUkvS5IW8j3lNZm17rxbrtYxvvrKOPcdRX41EmM1o9E5wnnnvRnOEbrq94aopglSyI8jQx3gwy5YkER0eqKpkaKyCk3UCDcQjXmBVYuUMmqm4x4NNbOy30kydYUHzxx9mEMhzWiO7zEu36BzHpfRhM1xT3qitMlW/IRFX29VeKl70PIALLDKYrAfMmv4bts3b1zir3Z74FcVomxc8/XtWZP3RCox2+QLaHk0DcrJBxotjX8t9UVj0KWE4I6xN/3xxCj9iaAyGEJUo0A0hfwOlRc+isilBzyxcwD8br5OAhzOqe/7PXNiOa6hTlxgxct2rhOIVDvHa1bVHWpLOWsli6CZ85ej6rbAaKcemEuutFIBsZ6Ki9rDXpZ0lu4kSXWVK6ixyUWR8xuWoeVRvKcJAbb3Q/4snHkidkO76+s2Mm+LLjkkUcUfNiYzIL/xI1DMELNebDC4mQTIYDGvFGReb+jDWxPHUUaO44GhXSi29224qTD1wNQ6F18ToFJ8BF/7GTZxNlRwHb6jObXuEuAz0UW2l3N9w2MguMO+2tskLBdyBDlg2QsVLaIK4ElLD2kh0IhxyL247RqHRIKFTdBpZJQUMC9K8wqHP+1pVkAb3liyb/3XYmY4oFD+9XTZ4IALB7UFmu39oBW3/iQXYErZcOSdWNwrFZp4M+aSCynlN2CN1VW5PhRFszkWim042W2HAIy2B74/8yhYBSWUqGUrkKvflUr+izQHXYeiX8hRf9UGmPTQngR1aFlJ1Rwicy0DRi9FQk7EZwe44Js1fMuEYH3ZWTSHoPRUHb4TbZjLkqNQ7GhxbAR4xDd/EV71NluchJ+xYPaITndnOzNYYYutCdvfjtY/hmvYRBthI8sGak8fdgRaaUIWfI+HGlpa24TCWjnzPzz49segWHBOOVyVEMS49yIWXSQp88eJ3J0iDxVggl2JN8G0y6xQ/IoVpRS/GvyFEFGZIwosV4BtIw6CTOo7rL8uplwLCYdX1TH3YYM0UQFS1K+RMqlyMP/8/1Ss+DUBzOl6L+3GiCRM4ikP85twuMid7NT0jzsQYvDNlVw2AhyFa7CylTbuRtPrUorMpujLYfRH0+U8lQlvZmjShZQVoaTK0vHyYBoQvlicqip22zWE0KD46cAyg7pHY4nl2l4vncQ7wcL5giiODkSr4RPNwxBzpMDuqtNR9UwgH4fDZD1c6";

      	mCertificateDER = XCSBase64.decode(mCertString);
        mKeyDER = XCSBase64.decode(mKeyString);
        // All four arrays are decoded before the old object is released, so initialize below
        // receives a complete set.
        mKMCertificateDER = XCSBase64.decode(mKMCertString);
        mKMKeyDER = XCSBase64.decode(mKMKeyString);


        // Same release rule as the NPKI loader: release only when an earlier load has produced an
        // RDN.
        if (subjectRDN != null)
        {
        	mXCSCertificate.releaseObject();
        }
        mXCSCertificate = new XCSCertificate();
    	mXCSCertificate.initialize(mCertificateDER, mKeyDER, mKMCertificateDER, mKMKeyDER);
    	subjectRDN = mXCSCertificate.getSubjectRDN();
    	
    	mSelectCertificateSubjectRDN = (TextView)findViewById(R.id.SelectCertificateInfo);
    	mSelectCertificateSubjectRDN.setText(subjectRDN);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// The starting intent is returned as the result data in the OK and cancel cases, so the
		// caller gets its own extras back.
		Intent i = getIntent();
		switch (requestCode) 
		{
			// A request code other than 10000 matches no case, so this activity neither sets a
			// result nor finishes.
			case XCSExportSelectCertificate.EXTRA_REQUEST_XCS_IMPORTCERTIFICATE:
			{
				if(resultCode == RESULT_OK)
				{
					setResult(RESULT_OK, i);
				}
				else if(resultCode == 11000)
				{
					setResult(11000);
				}
				else if(resultCode == 100000)
				{
					setResult(100000);
				}
				else if(resultCode == 0)
				{
					setResult(RESULT_CANCELED, i);
				}
				// Finishes after every answer from the export screen, so the user never returns to
				// the selection screen.
				finish();
				break;
			}
		}
	}
	
    /**
     * Shared by the next button and the back press. Releases the certificate object if one was
     * built and nulls the DER arrays; subjectRDN and the Base64 strings are left unchanged.
     */
    private void clearMemory()
    {
        if (subjectRDN != null)
        {
        	mXCSCertificate.releaseObject();
        }
        
        mCertificateDER = null;
        mKeyDER = null;
        mKMCertificateDER = null;
        mKMKeyDER = null;
        
        // 가비지컬렉션(Garbage Collection) 메소드 실행.
        System.gc();
    }
	
    @Override
    public void onBackPressed()
    {
    	// 필요할 경우 일부 메모리 정보를 삭제한다.
    	// 필요할 경우 일부 변수를 생명주기에 따라 해제한다. 
        clearMemory();
        // No result is set on this path, so the calling activity receives RESULT_CANCELED with no
        // data.
        finish();
    }
	
	
    /**
     * Request code shared by startActivityForResult in mOnClick and the case label in
     * onActivityResult; both must use this same value.
     */
    private final static int EXTRA_REQUEST_XCS_IMPORTCERTIFICATE	= 10000;


}
