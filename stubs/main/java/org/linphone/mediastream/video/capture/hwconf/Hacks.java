// Stand-in for the SIP engine library (stubs/): device quirks; no device here needs any.
package org.linphone.mediastream.video.capture.hwconf;

public final class Hacks {

    private Hacks() {
    }

    /**
     * Only some old devices need volume applied in software; this one does not.
     */
    public static boolean needSoftvolume() {
        // Fixed false here whatever the device; the library's version checks the device model.
        return false;
    }
}
