package unnamed;

/** Process-wide settings that a check reads when it runs. */
public final class SecurityConfig {
    private static final SecurityConfig INSTANCE = new SecurityConfig();

    private volatile CheckSettings signatureCheckConfig;

    public static SecurityConfig getInstance() {
        return INSTANCE;
    }

    /** Null, the default, leaves SignatureVerifier off. */
    public CheckSettings getSignatureCheckConfig() {
        return signatureCheckConfig;
    }

    public void setSignatureCheckConfig(CheckSettings signatureCheckConfig) {
        this.signatureCheckConfig = signatureCheckConfig;
    }
}
