package com.quarira.transkey.keyderivation;

import com.quarira.transkey.Utils;

/**
 * Variant of {@link ModernKeySetup} with its own MAC algorithm and algorithm
 * name.
 */
public class ModernKeySetupVariant extends ModernKeySetup {

    @Override
    public String getAlgorithmName() {
        return Pbkdf2.decodeString("");
    }

    @Override
    protected String getMacAlgorithm() {
        return Utils.decodeString("");
    }

    @Override
    public KeySetup newInstance() {
        return new ModernKeySetupVariant();
    }
}
