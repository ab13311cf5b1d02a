// A stand-in for the product's native library, which cannot be had here. It looks at nothing on the
// device: each call answers "nothing found" in BaseCheck's keyed byte format, so that the checks that
// call the library run through their Java code.
package com.aheaditec.talsec_security.security;

import android.content.Context;

import unnamed.BaseCheck;

public final class Natives {
    public static final Natives a = new Natives();

    private static byte[] noFlag(byte key1, byte key2) {
        return BaseCheck.encodeNative(key1, key2, out -> out.writeBoolean(false));
    }

    private static byte[] noItems(byte key1, byte key2) {
        return BaseCheck.encodeNative(key1, key2, out -> out.writeInt(0));
    }

    /** Whether the native library was tampered with. */
    public byte[] a(byte key1, byte key2) {
        return noFlag(key1, key2);
    }

    /** The packages of root tools to look for. */
    public byte[] b(byte key1, byte key2) {
        return noItems(key1, key2);
    }

    /** Whether any of the given app folders holds a root tool. */
    public byte[] c(byte[] sourceDirs, byte key1, byte key2) {
        return noFlag(key1, key2);
    }

    /** Codes of suspicious mounts. */
    public byte[] l(byte key1, byte key2) {
        return noItems(key1, key2);
    }

    /** Whether the process is hooked. */
    public byte[] m(byte key1, byte key2) {
        return noFlag(key1, key2);
    }

    /** What is wrong with the installer, given the allowed installers. */
    public byte[] h(Context context, byte[] allowedInstallers, byte key1, byte key2) {
        return noFlag(key1, key2);
    }

    /** What is wrong with the signature, and the certificate found, given the allowed digests. */
    public byte[] j(Context context, byte[] signatureHashes, byte key1, byte key2) {
        return noFlag(key1, key2);
    }
}
