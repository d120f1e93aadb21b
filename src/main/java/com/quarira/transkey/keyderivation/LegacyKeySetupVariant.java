package com.quarira.transkey.keyderivation;

import com.quarira.transkey.StringDecoderB;

/**
 * Variant of {@link LegacyKeySetup} with its own MAC algorithm and algorithm
 * name.
 */
public class LegacyKeySetupVariant extends LegacyKeySetup {

    @Override
    public String getAlgorithmName() {
        return Pbkdf2.decodeString("");
    }

    @Override
    protected String getMacAlgorithm() {
        return StringDecoderB.decodeString("");
    }

    public KeySetup newInstance() {
        return new LegacyKeySetupVariant();
    }
}
