package com.nortevia.xecure.ui.transkey;

import com.nortevia.xecure.ui.crypto.SignCertPasswordWindow;

/**
 * The certificate password window that SelectExportCertificateList opens: SignCertPasswordWindow's
 * call modes, extras and result codes.
 */
public class SignCertPasswordWindowWithTransKey extends SignCertPasswordWindow {
}
