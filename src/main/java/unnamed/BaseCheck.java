package unnamed;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Pair;

/**
 * What the checks share: when a check runs, how its result reaches the caller, how its findings are
 * reported, and the byte format of the exchange with the native library.
 */
public abstract class BaseCheck {
    protected final CheckConfig checkConfig;
    protected final CheckLogger logger;
    protected final CheckOptions options;

    private volatile CheckResult latestResult;

    protected BaseCheck(CheckConfig checkConfig, CheckLogger logger, CheckOptions options) {
        this.checkConfig = checkConfig;
        this.logger = logger;
        this.options = options;
    }

    protected BaseCheck(ContextHolder contextHolder, ConfigHolder configHolder, CheckSettings settings) {
        this(configHolder.getConfig(), new CheckLogger(), new CheckOptions(settings));
    }

    public CheckLogger getLogger() {
        return logger;
    }

    /** The last result that this check published, or null before the first. */
    public CheckResult getLatestResult() {
        return latestResult;
    }

    /** The caller's entry: runs the check when it is supported and enabled. */
    public void check(Context context) {
        if (isSupported() && isEnabled()) {
            runCheck(context);
        }
    }

    /** The check's work; a check that overrides {@link #check(Context)} needs none. */
    public void runCheck(Context context) {
    }

    public boolean isSupported() {
        return true;
    }

    public boolean isEnabled() {
        return isCheckEnabled();
    }

    public boolean isCheckEnabled() {
        return isCheckEnabled(options.getSettings());
    }

    public boolean isCheckEnabled(CheckSettings settings) {
        return settings != null && isFeatureEnabled(settings.getMode());
    }

    public boolean isFeatureEnabled(Integer mode) {
        return mode != null && mode > 0;
    }

    /** Runs the block and returns its result; an exception is reported and gives no result (null). */
    protected final CheckResult evaluate(Callable<CheckResult> block) {
        try {
            return block.call();
        } catch (Exception e) {
            reportError(e.getClass().getName(), e.getMessage());
            return null;
        }
    }

    protected final CheckResult wrapCheck(Callable<CheckResult> block) {
        return evaluate(block);
    }

    /** Hands a result to the caller: it becomes the latest result and is logged. Null publishes nothing. */
    public void publishResult(CheckResult result) {
        if (result == null) {
            return;
        }
        latestResult = result;
        logger.log("result", getClass().getSimpleName(), result.toString());
    }

    protected final void submitResult(CheckResult result) {
        publishResult(result);
    }

    public final void reportDetection(String name, String value) {
        logger.log("detection", name, value);
    }

    public final void reportSoftDetection(String name, String value) {
        logger.log("soft detection", name, value);
    }

    public final void reportIssue(String name, String value) {
        logger.log("issue", name, value);
    }

    public final void reportError(String name, String value) {
        logger.log("error", name, value);
    }

    public final void reportCodes(int[] codes) {
        logger.log("codes", "", Arrays.toString(codes));
    }

    /** Without detailed reporting, a list is reported by its size alone. */
    public final void reportValues(String name, List<String> values) {
        logger.log("values", name, checkConfig.isDetailedReporting() ? String.join(", ", values) : values.size() + " values");
    }

    public final void reportCertificates(String name, List<X509Certificate> certificates) {
        List<String> subjects = new ArrayList<>();
        for (X509Certificate certificate : certificates) {
            subjects.add(certificate.getSubjectX500Principal().getName());
        }
        reportValues(name, subjects);
    }

    public final void reportCertificate(String name, X509Certificate certificate) {
        reportValues(name, Collections.singletonList(certificate.getSubjectX500Principal().getName()));
    }

    // The native exchange. A message is the two key bytes of its call, then the payload as
    // DataOutputStream writes it; every byte is xored with a stream that the two keys seed.

    public interface NativeWriter {
        void write(DataOutputStream out) throws IOException;
    }

    private interface NativeReader<T> {
        T read(DataInputStream in) throws Exception;
    }

    public static byte[] encodeNative(byte key1, byte key2, NativeWriter writer) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeByte(key1);
            out.writeByte(key2);
            writer.write(out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        byte[] data = bytes.toByteArray();
        applyKeys(data, key1, key2);
        return data;
    }

    private static void applyKeys(byte[] data, byte key1, byte key2) {
        for (int i = 0; i < data.length; i++) {
            data[i] ^= (byte) (key1 + i * (key2 | 1));
        }
    }

    private static int readCount(DataInputStream in) throws IOException {
        int count = in.readInt();
        if (count < 0 || count > in.available()) {
            throw new IOException("bad count " + count);
        }
        return count;
    }

    private <T> T decodeNative(byte[] data, byte key1, byte key2, String label, NativeReader<T> reader) {
        if (data == null) {
            return null;
        }
        byte[] plain = data.clone();
        applyKeys(plain, key1, key2);
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(plain))) {
            if (in.readByte() != key1 || in.readByte() != key2) {
                throw new IOException("not keyed for this call");
            }
            T value = reader.read(in);
            if (in.available() > 0) {
                throw new IOException(in.available() + " bytes left over");
            }
            return value;
        } catch (Exception e) {
            reportError(label, e.toString());
            return null;
        }
    }

    protected final byte[] encodeStringArray(String[] values, byte key1, byte key2) {
        return encodeNative(key1, key2, out -> {
            out.writeInt(values.length);
            for (String value : values) {
                out.writeUTF(value);
            }
        });
    }

    protected final byte[] encodeForNative(String[] values, byte key1, byte key2) {
        return encodeStringArray(values, key1, key2);
    }

    protected final int[] decodeIntArray(byte[] data, byte key1, byte key2, String label) {
        return decodeNative(data, key1, key2, label, in -> {
            int[] values = new int[readCount(in)];
            for (int i = 0; i < values.length; i++) {
                values[i] = in.readInt();
            }
            return values;
        });
    }

    protected final String[] decodeStringArray(byte[] data, byte key1, byte key2, String label) {
        return decodeNative(data, key1, key2, label, in -> {
            String[] values = new String[readCount(in)];
            for (int i = 0; i < values.length; i++) {
                values[i] = in.readUTF();
            }
            return values;
        });
    }

    protected final Boolean decodeBoolean(byte[] data, byte key1, byte key2, String label) {
        return decodeNative(data, key1, key2, label, DataInputStream::readBoolean);
    }

    /** A flag, then the text that the native library found, if it found something. */
    protected final String decodeNativeResult(byte[] data, byte key1, byte key2, String label) {
        return decodeNative(data, key1, key2, label, in -> in.readBoolean() ? in.readUTF() : null);
    }

    /** A flag, then a text (flag and UTF) and a certificate (length and DER bytes), each of which may be absent. */
    protected final Pair<String, X509Certificate> decodeNativePair(byte[] data, byte key1, byte key2, String label) {
        return decodeNative(data, key1, key2, label, in -> {
            if (!in.readBoolean()) {
                return null;
            }
            String text = in.readBoolean() ? in.readUTF() : null;
            byte[] der = new byte[readCount(in)];
            in.readFully(der);
            X509Certificate certificate = der.length == 0 ? null
                    : (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
            return new Pair<>(text, certificate);
        });
    }
}
