package unnamed;

/** What the caller allows: the Base64 SHA-256 digests of its signing certificates, and its installers. */
public final class AllowedLists {
    private final String[] signatureHashes;
    private final String[] allowedInstallers;

    public AllowedLists(String[] signatureHashes, String[] allowedInstallers) {
        this.signatureHashes = signatureHashes;
        this.allowedInstallers = allowedInstallers;
    }

    public String[] getSignatureHashes() {
        return signatureHashes;
    }

    public String[] getAllowedInstallers() {
        return allowedInstallers;
    }
}
