/*
 * Checks that the running app's signing signatures, its installer and the ADB setting match
 * configured allow-lists, and reports each mismatch through the base check's reporting methods.
 * startCheck wraps performChecks and submits the CheckResult it builds. performChecks runs an ADB
 * probe, a single-signature hash check, an installer-name check, two native checks, an
 * installer-source check and, when two decoded strings match, a fuller signing-certificate check.
 * Signatures are compared by digesting their bytes, Base64-encoding the digest and matching it
 * against AllowedLists.getSignatureHashes. Labels, algorithm names and the setting name come from
 * byte arrays passed through decode and then read as UTF-8 strings.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import com.aheaditec.talsec_security.security.Natives;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;

import cleanup.ArrayWiper;

/**
 * A BaseCheck whose check methods mostly return true when something is wrong. CheckResult and the
 * SIGNATURE_VALID flag store the inverted meaning, where true means the check passed.
 */
public final class SignatureVerifier extends BaseCheck {
    /**
     * Source of both allow-lists used here: signature hashes, compared as Base64 digest strings,
     * and installer package names.
     */
    public final AllowedLists allowedLists;
    /**
     * Used only by checkInstallerSource; a non-null result from it counts as an issue.
     */
    public final InstallerProvider installerProvider;

    /**
     * The three leading arguments are passed unchanged to BaseCheck; the two allow-list and
     * installer collaborators are kept for the checks below.
     */
    public SignatureVerifier(ContextHolder contextHolder, ConfigHolder configHolder, CheckSettings checkSettings, AllowedLists allowedLists, InstallerProvider installerProvider) {
        super(contextHolder, configHolder, checkSettings);
        this.allowedLists = allowedLists;
        this.installerProvider = installerProvider;
    }

    /**
     * Digests the given bytes with the algorithm whose name decode produces. A missing algorithm
     * becomes a CheckException with code -8884, so callers deal with a single checked type. The
     * name is interned, so repeated calls share one String instance.
     */
    public static byte[] hashBytes(byte[] bytes) throws CheckException {
        try {
            // decode changes the array in place, so the bytes must be decoded before the String is
            // built from them on the next line.
            byte[] algorithm = {};
            decode(algorithm, new byte[]{});
            return MessageDigest.getInstance(new String(algorithm, StandardCharsets.UTF_8).intern()).digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            byte[] message = {};
            decode(message, new byte[]{});
            // The original NoSuchAlgorithmException is kept as the cause, so its message and stack
            // trace are still available to whoever catches this.
            throw new CheckException(-8884, new String(message, StandardCharsets.UTF_8).intern(), e);
        }
    }

    /**
     * Parses a package Signature as a certificate. The factory type comes from a decoded string,
     * and the result is cast to X509Certificate, so a factory that returns another Certificate
     * subtype raises ClassCastException. Parse failures surface as CertificateException.
     */
    public static X509Certificate toCertificate(Signature signature) throws CertificateException {
        byte[] certificateType = {};
        decode(certificateType, new byte[]{});
        CertificateFactory certificateFactory = CertificateFactory.getInstance(new String(certificateType, StandardCharsets.UTF_8).intern());
        // Signature.toByteArray holds the encoded certificate bytes that the factory reads from
        // this stream.
        ByteArrayInputStream inputStream = new ByteArrayInputStream(signature.toByteArray());
        return (X509Certificate) certificateFactory.generateCertificate(inputStream);
    }

    /**
     * Transforms {@code data} in place using {@code key}; the control flow is flattened into a state machine.
     */
    private static void decode(byte[] data, byte[] key) {
        // Every starting value below (index, limit, left, right, sum, round and state) is computed
        // from the length of the fully qualified class name and from ClassValueMixer. Renaming the
        // class or moving its package changes that length, which changes these values and the
        // whole sequence of states that follows.
        int invertedLength = ~SignatureVerifier.class.getName().length();
        int index = (~((SignatureVerifier.class.getName().length() | 0x42fdd19 | invertedLength) - (invertedLength | SignatureVerifier.class.getName().length() & 0xfbd022e6))
                & 0x8a042208) + (SignatureVerifier.class.getName().length() & 0x400c0008 | 0x41280820) ^ 0xcb2c2a28;
        // classValue depends only on the class and the constant argument, so it is the same on
        // every call. Only limit's starting value uses it here.
        int classValue = ClassValueMixer.mix(SignatureVerifier.class, -1);
        int limit = (classValue | 0x954fecc5) - ((0x14decc5 | classValue) ^ 0x9402a001)
                + ((SignatureVerifier.class.getName().length() | 0x6bfdfffd) - 1811808253 | 0x20081002) ^ 0xb40ab003;
        int left = ((~SignatureVerifier.class.getName().length() | 0xdda24923) & 0x10824042)
                + (SignatureVerifier.class.getName().length() & 0x9040 | 0x40019001) ^ 0x5083d043;
        int right = ((~SignatureVerifier.class.getName().length() | 0xbafdfd77) & 0x68a830cc)
                + (SignatureVerifier.class.getName().length() & 0x4003889a | 0x80138c12) ^ 0xe8bbbcde;
        int sumBits = (~SignatureVerifier.class.getName().length() | 0xe06fe760) & 0x1b3d9201;
        int length = SignatureVerifier.class.getName().length();
        int sum = 0x9b7d9791 ^ (0x1b101411 & length ^ 0x80400590) + (length & 0x410) + sumBits;
        int round = (~SignatureVerifier.class.getName().length() | 0xffefbfff) + 689325073
                + (SignatureVerifier.class.getName().length() & 0x82104800 | 0x824008a8) ^ 0xab564cb8;
        int stateBits = (~SignatureVerifier.class.getName().length() | 0x5776618) & 0xc02c8254;
        int nameLength = SignatureVerifier.class.getName().length();
        int state = stateBits + (0x905020 | (nameLength | 0xc088c064) - (nameLength ^ 0xc088c064)) ^ 0x58fd1772;
        // The table stays null until the allocating state runs. The round state and the table-fill
        // state both index into it, so any path through the states must reach the allocation
        // before either of them.
        short[] table = null;
        // Each pass runs one state block. A block either sets state directly and continues, or
        // sets exitValue and exitMask and breaks so that state is recomputed after the switch.
        // Only the return case ends the loop.
        while (true) {
            int nextValue;
            int nextMask;
            int jumpValue;
            int jumpOffset;
            int jumpMask;
            int branchValue;
            int branchMask;
            int exitValue;
            int exitMask;
            // Case labels are fixed ints. The next state for each block comes from arithmetic on
            // the class name length, so the labels and those formulas must change together.
            switch (state) {
                case -2143294076:
                    {
                        int inverted = ~SignatureVerifier.class.getName().length();
                        // Block loop test: while index is below limit, the next state reads
                        // another group of data bytes. Otherwise control leaves the block phase
                        // through the exit values.
                        if (index < limit) {
                            int lowMask = SignatureVerifier.class.getName().length() & 0x10001102 | 0x11001200;
                            int negated = -((inverted | 0xa365f19a) - ((0xa365f098 | inverted) ^ 0x20004192));
                            state = (~negated & lowMask) * 2 - (negated ^ lowMask) ^ 0xa529586b;
                            continue;
                        }
                        exitValue = ((inverted | 0xd3761f18) & 0x91010410)
                                + (SignatureVerifier.class.getName().length() & 0x40010002 | 0x42900022);
                        exitMask = -375509041;
                        break;
                    }
                case -2038999444:
                    {
                        int inverted = ~SignatureVerifier.class.getName().length();
                        int shiftBase = ((~inverted & SignatureVerifier.class.getName().length() & 0x2f85c3d8) + 797295576 + inverted
                                - ((SignatureVerifier.class.getName().length() | inverted) & 0x2f85c3d8) & 0x9a04001)
                                + (SignatureVerifier.class.getName().length() & 0x80200029 | 0x800000ac);
                        // One mixing round: left, shifted, plus a table entry, is XORed with left
                        // plus sum. This is then folded with a right-shifted left and a second
                        // table entry into delta, which updates right.
                        int mixedLeft = (short) ((left << ShiftMixer.mix(shiftBase | 0x89a040a9, 2, -1985986391, shiftBase)) + table[((~SignatureVerifier.class
                                .getName().length() | 0xbf452a29) & 0x4045f890)
                                + (SignatureVerifier.class.getName().length() & 0x6020d290 | 0x28300240) ^ 0x6875fad2]) ^ left + sum;
                        int complement = ~SignatureVerifier.class.getName().length();
                        int shiftedLeft = left >>> ((~((SignatureVerifier.class.getName().length() | 0x255d135a | complement)
                                - (SignatureVerifier.class.getName().length() & 0xdaa2eca5 | complement)) & 0x3910d911)
                                + (SignatureVerifier.class.getName().length() & 0x23183110 | 0x2282480) ^ 0x3b38fd94);
                        short entry = table[((~SignatureVerifier.class.getName().length() | 0x4a6dd9e9) & 0x31422178)
                                + (SignatureVerifier.class.getName().length() & 0x31032210 | 0x80894200) ^ 0xb1cb637b];
                        int negatedShift = -shiftedLeft;
                        int merged = negatedShift | entry;
                        int combined = merged - negatedShift * 2 + (negatedShift ^ entry ^ merged);
                        int delta = -(combined - mixedLeft - (combined | ~mixedLeft) * 2 - 2);
                        // IntCombiner and IntBlender are helpers whose code is not shown here.
                        // Their result, narrowed to short, becomes the new right half.
                        right = (short) IntCombiner.combine(right, 3, -(IntBlender.blend(right, -4, 1, delta) | delta & 2), 1);
                        int shiftHigh = (~SignatureVerifier.class.getName().length() | 0xdf39fdfe) + 1624126210;
                        int shiftLow = SignatureVerifier.class.getName().length() & 0x20c60649 | 0x401044a;
                        // left is reduced by a value built from right, a third table entry, sum
                        // and a right-shifted right. Every intermediate value is narrowed to
                        // short, so the halves stay 16-bit throughout.
                        left = (short) (left - ((short) ((right << (0x64cf374f ^ (shiftLow & shiftHigh) + (shiftHigh | shiftLow))) + table[((~SignatureVerifier.class
                                .getName().length() | 0xc40a2f76) & 0x9220045)
                                + (SignatureVerifier.class.getName().length() & 0xd200031 | 0x14000030) ^ 0x1d220075]) ^ (sum | right)
                                - (SignatureVerifier.class.getName().length() & ~right & sum)
                                + ((SignatureVerifier.class.getName().length() | right) & sum) ^ (right >>> (((~SignatureVerifier.class.getName()
                                .length() | 0xfe323fd5) & 0xa4910442)
                                + (SignatureVerifier.class.getName().length() & 0x836016 | 0x22e014) ^ 0xa4b3e453))
                                + table[((~SignatureVerifier.class.getName().length() | 0xfe9977dc) & 0x314c5004)
                                + (SignatureVerifier.class.getName().length() & 0x81c52010 | 0x808120d0) ^ 0xb1cd70d5]));
                        int stepHigh = (~SignatureVerifier.class.getName().length() | 0xe76c8087) & 0x8b301688;
                        int stepLow = SignatureVerifier.class.getName().length() & 0x1812164e | 0x10024046;
                        int negatedStep = -stepHigh;
                        int step = (~negatedStep & stepLow) * 2 - (negatedStep ^ stepLow);
                        // sum changes by a fixed step on every round. Rounds depend on sum, so the
                        // number of rounds and the step have to stay in step with each other.
                        sum = (short) (sum - ((0x64cd3706 & step) * 2 + (-1691170567 - step)));
                        // Counts the rounds for the current block. The loop test state compares
                        // round against its bound.
                        round++;
                        exitValue = ((~SignatureVerifier.class.getName().length() | 0xc6ae4e15) & 0x18048cc)
                                + (SignatureVerifier.class.getName().length() & 0x90000c9 | 0x8640001);
                        exitMask = 1965034008;
                        break;
                    }
                case -1809249287:
                    {
                        // Loads a group of bytes at fixed offsets from index. With index below
                        // limit, these reads stay inside data only if the offsets fit below the
                        // rounded-down length set when limit was computed.
                        byte firstByte = data[(((~SignatureVerifier.class.getName().length() | 0x49851a55) & 0x7816f4a)
                                + (SignatureVerifier.class.getName().length() & 0x2e24650a | 0x28340001) ^ 0x2fb56f4b) + index];
                        int byteMask = ((~SignatureVerifier.class.getName().length() | 0xff938bda) & 0x18044242)
                                + (SignatureVerifier.class.getName().length() & 0x20944030 | 0x20908030) ^ 0x3894c28d;
                        int mixedByte = ClassValueMixer.mix(SignatureVerifier.class, firstByte) + (SignatureVerifier.class.getName().length() & byteMask);
                        int lowPart = (SignatureVerifier.class.getName().length() | byteMask) - (firstByte | byteMask) + mixedByte;
                        int offsetBits = ((~SignatureVerifier.class.getName().length() | 0xfb29d7b9) & 0x1a244080)
                                + (SignatureVerifier.class.getName().length() & 0xc0003 | 0x882203) ^ 0x1aac6282;
                        byte secondByte = data[(offsetBits & index) * 2 + (offsetBits ^ index)];
                        Class<SignatureVerifier> owner = SignatureVerifier.class;
                        int inverted = ~SignatureVerifier.class.getName().length();
                        int mixedOwner = ClassValueMixer.mix(owner, 0x21e66ae5 | inverted) + (SignatureVerifier.class.getName().length() & 0x82840061);
                        // Two data bytes are masked and packed into the 16-bit left half, one
                        // shifted into the high bits and one taken through the lowPart term.
                        left = (short) ((secondByte & (0x8b85418e ^ (SignatureVerifier.class.getName().length() | 0x82840061)
                                - (inverted | 0xa3e66ae5) + mixedOwner + (SignatureVerifier.class.getName().length() & 0x83004100 | 0x9014110)))
                                << (((~SignatureVerifier.class.getName().length() | 0xa11abde7) & 0x8626115)
                                + (SignatureVerifier.class.getName().length() & 0x8785410 | 0x189c00) ^ 0x87afd1d) | lowPart);
                        int complement = ~SignatureVerifier.class.getName().length();
                        int thirdOffset = 0x8ea7bb41 ^ ((~complement & 0xde072d27) + complement | 0x797d4fbc) - 2038255548
                                + (SignatureVerifier.class.getName().length() & 0x8a19240 | 0x8250b00);
                        int negatedIndex = -index;
                        int joinedIndex = negatedIndex | thirdOffset;
                        // The index is built as a sum written in terms of the negated index. It
                        // reaches a fixed offset from index, like the other byte reads in this
                        // block.
                        byte thirdByte = data[joinedIndex - negatedIndex * 2 + (thirdOffset ^ negatedIndex ^ joinedIndex)];
                        int flipped = ~SignatureVerifier.class.getName().length();
                        int highMask = (0xf41909d4 | flipped) - 1591672428 - (flipped | 0xf53909d4);
                        int lowMask = SignatureVerifier.class.getName().length() & 0x1601008 | 0x10401868;
                        int rightLow = thirdByte & (0xb1611903 ^ (lowMask | highMask) - (SignatureVerifier.class.getName().length() & ~highMask & lowMask)
                                + (lowMask & (highMask | SignatureVerifier.class.getName().length())));
                        int fourthHigh = (~SignatureVerifier.class.getName().length() | 0xc3db662f) & 0x20844001;
                        int fourthLow = SignatureVerifier.class.getName().length() & 0x20042840 | 0x2940;
                        int rightHigh = data[(0x20846942 ^ (fourthLow & fourthHigh) + (fourthHigh | fourthLow)) + index] & (((~SignatureVerifier.class.getName().length()
                                | 0x47df7d9) & 0x4a0c04a9) + (SignatureVerifier.class.getName().length() & 0x4a801160 | 0xa0801940)
                                ^ 0xea8c1d16);
                        int currentLength = SignatureVerifier.class.getName().length();
                        // Packs the remaining two bytes into the 16-bit right half, rightLow in
                        // the low bits and rightHigh shifted above it.
                        right = (short) (rightLow | rightHigh << (((0x6a0f8294 | ~currentLength - currentLength + currentLength) & 0x1ab35a6e)
                                + (SignatureVerifier.class.getName().length() & 0xb1b458fa | 0xe1040090) ^ 0xfbb75af6));
                        int sumComplement = ~SignatureVerifier.class.getName().length();
                        // sum and round are reset for every group of bytes, so each group goes
                        // through the same round sequence no matter its position in data.
                        sum = 0x2d2fd8ad ^ (0xafe615e4 | sumComplement) + 311432716 - (sumComplement | 0xbff617ec)
                                + (SignatureVerifier.class.getName().length() & 0x10500249 | 0xc0400841);
                        int roundComplement = ~SignatureVerifier.class.getName().length();
                        int roundMask = 0x540a0512 & (SignatureVerifier.class.getName().length() & ~roundComplement & 0x56e9daf) + 91135407 + roundComplement
                                - ((roundComplement | SignatureVerifier.class.getName().length()) & 0x56e9daf);
                        int roundBits = SignatureVerifier.class.getName().length() & 0xd0100010 | 0x833000a0;
                        int negatedRoundMask = -roundMask;
                        round = 0xd73a05b2 ^ (~negatedRoundMask & roundBits) - (negatedRoundMask & ~roundBits);
                        jumpValue = (~SignatureVerifier.class.getName().length() | 0xdfefffff) - -806798471
                                + (SignatureVerifier.class.getName().length() & 0x28382801 | 0x9282829);
                        jumpOffset = 1174056570 - jumpValue;
                        jumpMask = -1174056571;
                        // jumpValue, jumpOffset and jumpMask combine into a single fixed next
                        // state. The split only changes how that value is written.
                        state = (jumpValue & jumpMask) * 2 + jumpOffset;
                        continue;
                    }
                case -1740520186:
                    {
                        // Allocates the short table at a fixed size from the class name length and
                        // resets index, so the fill state starts writing at the table's first
                        // slot.
                        table = new short[((~SignatureVerifier.class.getName().length() | 0xe92fc1c9) & 0x61c8445)
                                + (SignatureVerifier.class.getName().length() & 0x6500624 | 0x401230) ^ 0x65c9671];
                        index = ((~SignatureVerifier.class.getName().length() | 0xffa3e21f) & 0x49804ea1)
                                + (SignatureVerifier.class.getName().length() & 0x30401ca0 | 0x30419100) ^ 0x79c1dfa1;
                        int upperBits = (~SignatureVerifier.class.getName().length() | 0x649dba54) & 0x34011001;
                        int lowerBits = SignatureVerifier.class.getName().length() & 0x10006009;
                        branchValue = (SignatureVerifier.class.getName().length() & ~lowerBits & 0x406008) + 4218888 + lowerBits
                                - ((lowerBits | SignatureVerifier.class.getName().length()) & 0x406008) + upperBits;
                        branchMask = 434661073;
                        // The branch value is fixed for a given class name length, so this state
                        // always goes on to the same successor.
                        state = branchMask ^ branchValue;
                        continue;
                    }
                case -1489518479:
                    {
                        int currentLength = SignatureVerifier.class.getName().length();
                        int multiplier = (0x85a08468 & 516782023 - currentLength + (-(-1 - currentLength) - 1 | 0xe1328838))
                                + (SignatureVerifier.class.getName().length() & 0xc121c028 | 0x40014001) ^ 0xc5a1c46b;
                        // Builds one table entry from two key bytes. One is masked as the low
                        // byte; the other is shifted up as the high byte. Both key indices grow
                        // with index, so a key too short for the table size throws
                        // ArrayIndexOutOfBoundsException.
                        int lowByte = key[(~index & multiplier) * (~multiplier & index) + (multiplier & index) * (multiplier | index)] & (((~SignatureVerifier.class.getName()
                                .length() | 0x8fb561ca) & 0xd4011a85)
                                + (SignatureVerifier.class.getName().length() & 0x50101a05 | 0x20900108) ^ 0xf4911b72);
                        int inverted = ~SignatureVerifier.class.getName().length();
                        int scaleBits = SignatureVerifier.class.getName().length() & 0x2203110 | 0x200d300;
                        int negatedScale = -(0x4622098 & (~inverted & 0x965780aa) + inverted);
                        byte highSource = key[(0x662f39a ^ (~negatedScale & scaleBits) * 2 - (negatedScale ^ scaleBits)) * index + ((ClassValueMixer.mix(SignatureVerifier.class, -1)
                                | 0xfff7dfff) - -67641369 + (SignatureVerifier.class.getName().length() & 0x82042 | 0x642)
                                ^ 0x408265b)];
                        int complement = ~SignatureVerifier.class.getName().length();
                        int highByte = (highSource & ((0x279022c0 & complement + 1314070430 - (complement & 0x4e531f9e))
                                + (SignatureVerifier.class.getName().length() & 0x31c02044 | 0x1040040c) ^ 0x37d02633))
                                << ((ClassValueMixer.mix(SignatureVerifier.class, -1) | 0xfdfffffe) - -1107366402
                                + (SignatureVerifier.class.getName().length() & 0x82000041 | 0x80002140) ^ 0xc2013349);
                        table[index] = (short) ((highByte ^ lowByte) + (lowByte & highByte));
                        index++;
                        nextValue = ((ClassValueMixer.mix(SignatureVerifier.class, -1) | 0xf60b90ce) & 0x4505ac40)
                                + (SignatureVerifier.class.getName().length() & 0x9843d10 | 0x88801110);
                        nextMask = -533943416;
                        state = nextValue ^ nextMask;
                        continue;
                    }
                case -473033593:
                    {
                        int dataLength = data.length;
                        int negatedIndex = -index;
                        int negatedLength = -dataLength;
                        int joined = negatedLength | negatedIndex;
                        byte current = data[data.length - index];
                        int currentLength = SignatureVerifier.class.getName().length();
                        data[joined - negatedLength * 2 + (negatedLength ^ negatedIndex ^ joined)] = (byte) (current ^ key[index % (((0xcb9e47bd
                                | currentLength - 1 - currentLength * 2) & 0x58d38068)
                                + (SignatureVerifier.class.getName().length() & 0x10618843 | 0x21242803) ^ 0x79f7a863)]);
                        index--;
                        int mixBits = (ClassValueMixer.mix(SignatureVerifier.class, -1) | 0x6d1bd13) & 0x468d5000;
                        int lengthBits = SignatureVerifier.class.getName().length() & 0x400c4082;
                        // IndexMixer's code is not shown. Only its XOR with nextMask chooses the
                        // next state.
                        nextValue = IndexMixer.mix(lengthBits, -lengthBits - 1 | 0xeffdfb7c, 268567684, mixBits);
                        nextMask = 836032333;
                        state = nextValue ^ nextMask;
                        continue;
                    }
                case 766056152:
                    {
                        int boundBits = (~SignatureVerifier.class.getName().length() | 0xcaf5a54f) & 0x4989824b;
                        int currentLength = SignatureVerifier.class.getName().length();
                        int boundBase = currentLength + 84675108 - (currentLength | 0x50c0a24);
                        // Table-fill loop test. While index is below the fixed bound, control
                        // returns to the fill state. Otherwise it goes on past the table phase.
                        if (index < (0x6dcd8f6b ^ (~boundBase & 0x24440d24) + boundBase + boundBits)) {
                            int upperBits = (~SignatureVerifier.class.getName().length() | 0x6ffb14d6) & 0x72014033;
                            int lowerBits = SignatureVerifier.class.getName().length() & 0x10025821 | 0xa1888;
                            nextValue = BranchMixer.mix(upperBits | lowerBits, 2, ~upperBits ^ lowerBits, 1);
                            nextMask = -717449014;
                            state = nextValue ^ nextMask;
                            continue;
                        }
                        nextValue = ((~SignatureVerifier.class.getName().length() | 0xa7e82fde) & 0xa0612419)
                                + (SignatureVerifier.class.getName().length() & 0x40094861 | 0x50084862);
                        nextMask = -887872332;
                        state = nextValue ^ nextMask;
                        continue;
                    }
                case 974072829:
                    {
                        int dataLength = data.length;
                        int upperBits = (~SignatureVerifier.class.getName().length() | 0x65fe9ca7) & 0xa2648f6;
                        int lowerBits = SignatureVerifier.class.getName().length() & 0xf006550 | 0x65003700;
                        int negatedUpper = -upperBits;
                        // Sets index to the number of trailing bytes beyond the last whole group:
                        // data.length modulo a constant divisor. An empty data array gives zero
                        // here.
                        index = dataLength % (0x6f267ff2 ^ (~negatedUpper & lowerBits) - (negatedUpper & ~lowerBits));
                        nextValue = ((~SignatureVerifier.class.getName().length() | 0x3b134ac3) & 0x820c1403)
                                + (SignatureVerifier.class.getName().length() & 0x900c5408 | 0x11004008);
                        nextMask = -195569723;
                        state = nextValue ^ nextMask;
                        continue;
                    }
                case 998066383:
                    // Resets index for the block phase. limit is data.length rounded down to a
                    // multiple of a constant divisor, so the block loop only covers whole groups
                    // and leaves the remainder to the XOR phase.
                    index = ((ClassValueMixer.mix(SignatureVerifier.class, -1) | 0x12b95885) & 0x16208a48)
                            + ((SignatureVerifier.class.getName().length() | 0xfbff7da7) + 67142233 | 0x89000110) ^ 0x9f208b58;
                    limit = data.length - data.length % (((~SignatureVerifier.class.getName().length() | 0x15dacef5) & 0x501e1a02)
                            + (SignatureVerifier.class.getName().length() & 0xc4049063 | 0x84008061) ^ 0xd41e9a67);
                    nextValue = ((~SignatureVerifier.class.getName().length() | 0xaef59c61) & 0x2ec1453)
                            + (SignatureVerifier.class.getName().length() & 0x91180012 | 0xb9102a00);
                    nextMask = 1002689495;
                    state = nextValue ^ nextMask;
                    continue;
                // The only exit from the loop. data has by now been changed in place; nothing is
                // returned.
                case 1314339506:
                    return;
                case 1734050766:
                    {
                        int inverted = ~SignatureVerifier.class.getName().length();
                        // Loop test for the tail XOR phase: while index is positive, another
                        // trailing byte is processed.
                        if (index > 0) {
                            int currentLength = SignatureVerifier.class.getName().length();
                            nextValue = ((inverted | 0xeffadc8e) & 0x10d1006a)
                                    + (0xa086800 | currentLength + 402735200 - (currentLength | 0x18014060));
                            nextMask = -115901203;
                            state = nextValue ^ nextMask;
                            continue;
                        }
                        int lowerBits = SignatureVerifier.class.getName().length() & 0x1120000 | 0x21004004;
                        int negatedUpper = -((inverted | 0x5a0ddfdd) & 0x18120300);
                        branchValue = (~negatedUpper & lowerBits) - (negatedUpper & ~lowerBits);
                        branchMask = 2001041846;
                        state = branchMask ^ branchValue;
                        continue;
                    }
                case 1771480224:
                    {
                        // Writes left back as two bytes, low byte first and then a right-shifted
                        // byte, at offsets from index. These are the same positions the loading
                        // state read.
                        data[(((~SignatureVerifier.class.getName().length() | 0x422fd499) & 0x4a01800a)
                                + (SignatureVerifier.class.getName().length() & 0x9000502 | 0x5082500) ^ 0x4f09a50a) + index] = (byte) ((((~SignatureVerifier.class
                                .getName().length() | 0x5f9a85fe) & 0x1808350)
                                + ((SignatureVerifier.class.getName().length() | 0xffebfdfd) + 1311235 | 0x801400a2) ^ 0x8194830d)
                                & left);
                        int secondIndex = (((~SignatureVerifier.class.getName().length() | 0xad39fb88) & 0x2a212880)
                                + (SignatureVerifier.class.getName().length() & 0x43020008 | 0x51428008) ^ 0x7b63a889) + index;
                        int shiftBits = (~SignatureVerifier.class.getName().length() | 0x15e46274) & 0x20b53110;
                        int currentLength = SignatureVerifier.class.getName().length();
                        data[secondIndex] = (byte) (left
                                >> (shiftBits + (currentLength + 558960896 - (currentLength | 0x21511100) | 0x1428004) ^ 0x21f7b11c)
                                & (((~SignatureVerifier.class.getName().length() | 0x7df43de4) & 0x3d300832)
                                + (SignatureVerifier.class.getName().length() & 0x80101a | 0x82174d) ^ 0x3db21f80));
                        int thirdBase = ((~SignatureVerifier.class.getName().length() | 0x2aa0b538) & 0x8230514)
                                + (SignatureVerifier.class.getName().length() & 0x30024 | 0x801010e0);
                        int maskBits = (~SignatureVerifier.class.getName().length() | 0xc3c2f477) & 0x2878811c;
                        int maskLength = SignatureVerifier.class.getName().length();
                        int maskComplement = ~((0x38b80309 & maskLength) + 276825601 - (maskLength & 0x10800201));
                        int negatedMask = -maskBits;
                        // Writes right back as two bytes at the remaining offsets. The mask and
                        // shift forms mirror how rightLow and rightHigh were packed on load.
                        data[-2009917962 - thirdBase - (~thirdBase | 0x883315f6) * 2 - 2 + index] = (byte) (((~negatedMask - maskComplement) * 2
                                + (maskComplement + negatedMask + 1) ^ 0x38f887e2) & right);
                        int fourthIndex = (((~SignatureVerifier.class.getName().length() | 0xbf552bf4) & 0x1a230910)
                                + (SignatureVerifier.class.getName().length() & 0x4228004 | 0x84048405) ^ 0x9e278d16) + index;
                        Class<SignatureVerifier> owner = SignatureVerifier.class;
                        int inverted = ~SignatureVerifier.class.getName().length();
                        int mixedOwner = ClassValueMixer.mix(owner, 0x4763fdfc | inverted) + (SignatureVerifier.class.getName().length() & 0x2831c0e0);
                        int shiftedRight = right >> (0x7cbdc0fa ^ (SignatureVerifier.class.getName().length() | 0x2831c0e0) - (inverted | 0x6f73fdfc)
                                + mixedOwner + (SignatureVerifier.class.getName().length() & 0x68940010 | 0x548c0012));
                        int upperBits = (~SignatureVerifier.class.getName().length() | 0x5f73b59c) & 0x55c844a4;
                        int lowerBits = SignatureVerifier.class.getName().length() & 0x20884062 | 0xaa028042;
                        int negatedUpper = -upperBits;
                        data[fourthIndex] = (byte) (shiftedRight & (0xffcac419 ^ (~negatedUpper & lowerBits) - (negatedUpper & ~lowerBits)));
                        // Moves on to the next group of four data bytes, matching the four bytes
                        // read and written per group.
                        index += 4;
                        nextValue = ((~SignatureVerifier.class.getName().length() | 0xf5bfd72f) & 0x13002210)
                                + (SignatureVerifier.class.getName().length() & 0x2002010 | 0x21402);
                        nextMask = -1824662634;
                        state = nextValue ^ nextMask;
                        continue;
                    }
                case 2093236949:
                    {
                        // Round loop test. Below the bound, the next state runs another mixing
                        // round; at the bound, control goes to write the halves back.
                        if (round < (((~SignatureVerifier.class.getName().length() | 0xdb3ab245) & 0x4db02e10)
                                + (SignatureVerifier.class.getName().length() & 0x4800d19 | 0x2005010d) ^ 0x6db52f3d)) {
                            jumpValue = ((~SignatureVerifier.class.getName().length() | 0x4d5991b8) & 0x21320709)
                                    + (SignatureVerifier.class.getName().length() & 0x34222601 | 0x14002004);
                            jumpOffset = -1287294623 - jumpValue;
                            jumpMask = 1287294622;
                            state = (jumpValue & jumpMask) * 2 + jumpOffset;
                            continue;
                        }
                        int inverted = ~SignatureVerifier.class.getName().length();
                        nextValue = (0x4411012e & -1207265904 + inverted + (-inverted - 1 | 0x47f56a70))
                                + (SignatureVerifier.class.getName().length() & 0x4d110460 | 0x9000440);
                        nextMask = 612868558;
                        state = nextValue ^ nextMask;
                        continue;
                    }
                // Reached for any state value that matches no case label. The next state it
                // computes depends only on the class name length and the helper results.
                default:
                    {
                        int inverted = ~SignatureVerifier.class.getName().length();
                        int blendBase = (0xed53ecfc | inverted) + 45165696 - (inverted | 0xeff3ecfc);
                        nextValue = IntCombiner.combine(blendBase, 3, -IntBlender.blend(blendBase, -4, 1, SignatureVerifier.class.getName().length() & 0x2a00020 | 0x94020220),
                                1);
                        nextMask = -361272203;
                        state = nextValue ^ nextMask;
                        continue;
                    }
            }
            // Reached only from blocks that break instead of continue; their exit pair decides the
            // next state.
            state = exitMask ^ exitValue;
        }
    }

    /**
     * Entry point from the check framework; all the work happens in startCheck.
     */
    @Override
    public void runCheck(Context context) {
        startCheck(context);
    }

    @Override
    public boolean isEnabled() {
        // Enabled only when the shared SecurityConfig's signature-check config is enabled
        // according to BaseCheck.isCheckEnabled.
        return isCheckEnabled(SecurityConfig.getInstance().getSignatureCheckConfig());
    }

    @Override
    public boolean isSupported() {
        // Supported on every API level. Branches that depend on the version are handled inside the
        // individual checks.
        return true;
    }

    /**
     * Reports the Base64 digests and then the parsed certificates, each under a decoded label
     * followed by mode. If any signature fails to parse, the catch reports an error instead of the
     * certificates. The digests have already been reported by then, and no exception reaches the
     * caller.
     */
    public final void reportSignatures(String mode, Signature[] signatures, List<String> base64Signatures) {
        try {
            byte[] valuesLabel = {};
            decode(valuesLabel, new byte[]{});
            reportValues(new String(valuesLabel, StandardCharsets.UTF_8).intern() + mode, base64Signatures);
            // Every signature is parsed before anything is reported, so one bad entry means no
            // certificates are reported at all.
            List<X509Certificate> certificates = new ArrayList<>();
            for (Signature signature : signatures) {
                certificates.add(toCertificate(signature));
            }
            byte[] certificatesLabel = {};
            decode(certificatesLabel, new byte[]{});
            reportCertificates(new String(certificatesLabel, StandardCharsets.UTF_8).intern() + mode, certificates);
        } catch (Exception e) {
            byte[] label = {};
            decode(label, new byte[]{});
            reportError(new String(label, StandardCharsets.UTF_8).intern(), e.getMessage());
        }
    }

    /**
     * Picks the verification path by platform level. API 28 (P) and higher use SigningInfo, and
     * older releases use the GET_SIGNATURES path. A missing own package is reported and treated as
     * a failed verification.
     */
    public final Boolean verifySigningCertificates(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return verifySigningInfo(context);
            }
            return verifyLegacySignatures(context);
        } catch (PackageManager.NameNotFoundException e) {
            byte[] label = {};
            decode(label, new byte[]{});
            reportError(new String(label, StandardCharsets.UTF_8).intern(), e.getMessage());
            return false;
        }
    }

    /**
     * Looks up the app's own package with GET_SIGNATURES. The result may be null, and
     * getSignaturesSafe passes it on without checking.
     */
    public final Signature[] getSigningSignatures(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
    }

    /**
     * Applies a different rule for each signing layout. With multiple signers, every APK content
     * signer must be on the allow-list. With a single signer, one allowed entry anywhere in the
     * signing-certificate history is enough, so keys rotated from an allowed one still pass. Empty
     * signer data, hashing errors and mismatches are reported and return false.
     */
    public final boolean verifySigningInfo(Context context) throws PackageManager.NameNotFoundException {
        SigningInfo signingInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
        // hasMultipleSigners decides which signer array is used. The history array is only
        // meaningful for a single signer.
        if (signingInfo.hasMultipleSigners()) {
            Signature[] apkSigners = signingInfo.getApkContentsSigners();
            if (apkSigners == null || apkSigners.length == 0) {
                byte[] label = {};
                decode(label, new byte[]{});
                byte[] detail = {};
                decode(detail, new byte[]{});
                reportError(new String(label, StandardCharsets.UTF_8).intern(), new String(detail, StandardCharsets.UTF_8).intern());
                return false;
            }
            try {
                List<String> base64Signatures = toBase64List(apkSigners);
                // With multiple signers the check is strict: one unknown signer fails the whole
                // set.
                if (!allSignaturesTrusted(base64Signatures)) {
                    byte[] mode = {-20};
                    decode(mode, new byte[]{});
                    reportSignatures(new String(mode, StandardCharsets.UTF_8).intern(), apkSigners, base64Signatures);
                    return false;
                }
                return true;
            } catch (CheckException e) {
                byte[] label = {};
                decode(label, new byte[]{});
                reportError(new String(label, StandardCharsets.UTF_8).intern(), e.getMessage());
                return false;
            }
        }
        Signature[] certificateHistory = signingInfo.getSigningCertificateHistory();
        if (certificateHistory == null || certificateHistory.length == 0) {
            byte[] label = {};
            decode(label, new byte[]{});
            byte[] detail = {};
            decode(detail, new byte[]{});
            reportError(new String(label, StandardCharsets.UTF_8).intern(), new String(detail, StandardCharsets.UTF_8).intern());
            return false;
        }
        try {
            List<String> base64Signatures = toBase64List(certificateHistory);
            // With a single signer the check is lenient: one match in the rotation history passes.
            if (!containsTrustedSignature(base64Signatures)) {
                byte[] mode = {43};
                decode(mode, new byte[]{});
                reportSignatures(new String(mode, StandardCharsets.UTF_8).intern(), certificateHistory, base64Signatures);
                return false;
            }
            return true;
        } catch (CheckException e) {
            byte[] label = {};
            decode(label, new byte[]{});
            reportError(new String(label, StandardCharsets.UTF_8).intern(), e.getMessage());
            return false;
        }
    }

    /**
     * Path for releases before API 28. All signatures returned by GET_SIGNATURES must be allowed.
     * Mismatches are reported with an empty mode string, so the labels carry no mode suffix.
     */
    public final boolean verifyLegacySignatures(Context context) throws PackageManager.NameNotFoundException {
        Signature[] signatures = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
        if (signatures == null || signatures.length == 0) {
            byte[] label = {};
            decode(label, new byte[]{});
            byte[] detail = {};
            decode(detail, new byte[]{});
            reportError(new String(label, StandardCharsets.UTF_8).intern(), new String(detail, StandardCharsets.UTF_8).intern());
            return false;
        }
        try {
            List<String> base64Signatures = toBase64List(signatures);
            if (!allSignaturesTrusted(base64Signatures)) {
                reportSignatures("", signatures, base64Signatures);
                return false;
            }
            return true;
        } catch (CheckException e) {
            byte[] label = {};
            decode(label, new byte[]{});
            reportError(new String(label, StandardCharsets.UTF_8).intern(), e.getMessage());
            return false;
        }
    }

    /**
     * Keeps the order of the input signatures, so list positions match the array that
     * reportSignatures later parses. A hashing failure stops the whole conversion.
     */
    public final List<String> toBase64List(Signature[] signatures) throws CheckException {
        List<String> base64Signatures = new ArrayList<>();
        for (Signature signature : signatures) {
            base64Signatures.add(toHashString(signature));
        }
        return base64Signatures;
    }

    /**
     * Returns true only if every digest is on the allow-list, and true for an empty list. Example:
     * digests [A, B] with allowed [A, C] fail at B; [A] with allowed [A, C] passes.
     */
    public final boolean allSignaturesTrusted(List<String> base64Signatures) {
        for (String base64Signature : base64Signatures) {
            boolean isTrusted = false;
            // The allow-list getter is called again for each digest, so the list it returns is
            // read once per outer pass.
            for (String allowed : allowedLists.getSignatureHashes()) {
                if (base64Signature.equals(allowed)) {
                    isTrusted = true;
                    break;
                }
            }
            if (!isTrusted) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true as soon as any digest is on the allow-list, and false for an empty list.
     * Example: digests [X, A] with allowed [A] match on the second digest; [X, Y] with allowed [A]
     * return false.
     */
    public final boolean containsTrustedSignature(List<String> base64Signatures) {
        boolean containsTrusted = false;
        for (String base64Signature : base64Signatures) {
            for (String allowed : allowedLists.getSignatureHashes()) {
                if (base64Signature.equals(allowed)) {
                    containsTrusted = true;
                    break;
                }
            }
            // Stops the outer loop once the inner loop has found a match, so the remaining digests
            // are not compared.
            if (containsTrusted) {
                break;
            }
        }
        return containsTrusted;
    }

    /**
     * Turns a signature into the string form the allow-lists hold: the digest of its bytes,
     * Base64-encoded with NO_WRAP so no line breaks end up in the string that equals compares.
     */
    public final String toHashString(Signature signature) throws CheckException {
        byte[] hashed = hashBytes(signature.toByteArray());
        String hash = Base64.encodeToString(hashed, Base64.NO_WRAP);
        // Wipes the raw digest after encoding. The returned String is not affected because it
        // already holds the encoded characters.
        ArrayWiper.wipe(hashed);
        return hash;
    }

    public final boolean checkNativeInstaller(Context context) {
        // Two random bytes are drawn on each call and given both to encodeForNative and to the
        // native call. decodeNativeResult later receives the same pair, so all three must use the
        // same first and second values.
        byte first = kotlin.collections.ArraysKt.first(kotlin.random.Random.Default.nextBytes(1));
        byte second = kotlin.collections.ArraysKt.first(kotlin.random.Random.Default.nextBytes(1));
        byte[] value = Natives.a.h(context, encodeForNative(allowedLists.getAllowedInstallers(), first, second), first, second);
        byte[] resultLabel = {};
        decode(resultLabel, new byte[]{});
        String result = decodeNativeResult(value, first, second, new String(resultLabel, StandardCharsets.UTF_8).intern());
        // A non-null decoded result counts as an installer issue and is reported with that text.
        // Null means no issue.
        if (result != null) {
            byte[] label = {};
            decode(label, new byte[]{});
            reportIssue(new String(label, StandardCharsets.UTF_8).intern(), result);
            return true;
        }
        return false;
    }

    public final boolean runNativeCheck(Context context) {
        byte first = kotlin.collections.ArraysKt.first(kotlin.random.Random.Default.nextBytes(1));
        byte second = kotlin.collections.ArraysKt.first(kotlin.random.Random.Default.nextBytes(1));
        // Same exchange as checkNativeInstaller, but it sends the signature-hash allow-list and
        // decodes a pair of an issue text and a certificate.
        byte[] value = Natives.a.j(context, encodeForNative(allowedLists.getSignatureHashes(), first, second), first, second);
        byte[] resultLabel = {};
        decode(resultLabel, new byte[]{});
        Pair<String, X509Certificate> information = decodeNativePair(value, first, second, new String(resultLabel, StandardCharsets.UTF_8).intern());
        // A non-null pair always counts as a failure, even when both of its parts are null and
        // nothing gets reported.
        if (information != null) {
            if (information.getFirst() != null) {
                byte[] label = {};
                decode(label, new byte[]{});
                reportIssue(new String(label, StandardCharsets.UTF_8).intern(), information.getFirst());
            }
            if (information.getSecond() != null) {
                byte[] label = {};
                decode(label, new byte[]{});
                reportCertificate(new String(label, StandardCharsets.UTF_8).intern(), information.getSecond());
            }
            return true;
        }
        return false;
    }

    public final boolean checkInstallerSource() {
        // Any non-null text from the provider is reported as the issue detail and fails the check.
        String source = installerProvider.findInstallerIssue();
        if (source != null) {
            byte[] label = {};
            decode(label, new byte[]{});
            reportIssue(new String(label, StandardCharsets.UTF_8).intern(), source);
            return true;
        }
        return false;
    }

    /**
     * Returns false as soon as the recorded installer equals an allowed name. Otherwise it reports
     * the app's package name and returns true. The installer can be null, for example for
     * sideloaded installs; allowed.equals(null) is false, so that case is always reported.
     */
    public final boolean checkInstallerPackage(Context context, String packageName) {
        String[] allowedInstallers = allowedLists.getAllowedInstallers();
        // getInstallerPackageName is deprecated since API 30 but still returns the recorded
        // installer.
        String installer = context.getPackageManager().getInstallerPackageName(packageName);
        for (String allowed : allowedInstallers) {
            if (allowed.equals(installer)) {
                return false;
            }
        }
        byte[] label = {};
        decode(label, new byte[]{});
        reportIssue(new String(label, StandardCharsets.UTF_8).intern(), context.getPackageName());
        return true;
    }

    public final int getAdbStatus(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        byte[] settingName = {};
        decode(settingName, new byte[]{});
        // Reads a global setting whose name is decoded. The default 0 applies when the setting is
        // absent, so a missing entry counts as disabled.
        return Settings.Global.getInt(contentResolver, new String(settingName, StandardCharsets.UTF_8).intern(), 0);
    }

    public final boolean isAdbEnabled(Context context) {
        // Only the exact value 1 counts as enabled; any other value, including the default 0, does
        // not.
        return getAdbStatus(context) == 1;
    }

    /**
     * Hashes first, so a CheckException from the digest reaches the caller before any comparison.
     */
    public final boolean matchesAllowedSignature(Signature signature) throws CheckException {
        String signatureHash = toHashString(signature);
        String[] allowedSignatures = allowedLists.getSignatureHashes();
        for (String allowed : allowedSignatures) {
            if (allowed.equals(signatureHash)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns a hashing failure into a reported issue and an untrusted result, so verifySignatures
     * then treats the signature as invalid.
     */
    public final boolean isSignatureTrusted(Signature signature) {
        try {
            return matchesAllowedSignature(signature);
        } catch (CheckException e) {
            byte[] label = {};
            decode(label, new byte[]{});
            reportIssue(new String(label, StandardCharsets.UTF_8).intern(), e.getMessage());
            return false;
        }
    }

    /**
     * Returns true when the signature set is invalid. It must hold exactly one signature, and that
     * signature must be allowed. Zero or several signatures are reported under their own labels.
     * For an untrusted signature its digest and certificate are reported, and a failure while
     * doing so is reported in turn. A null array throws NullPointerException at the length check.
     */
    public final boolean verifySignatures(Signature[] signatures) {
        if (signatures.length == 0) {
            byte[] label = {};
            decode(label, new byte[]{});
            byte[] detail = {};
            decode(detail, new byte[]{});
            reportIssue(new String(label, StandardCharsets.UTF_8).intern(), new String(detail, StandardCharsets.UTF_8).intern());
            return true;
        }
        if (signatures.length != 1) {
            byte[] label = {};
            decode(label, new byte[]{});
            byte[] detail = {};
            decode(detail, new byte[]{});
            reportIssue(new String(label, StandardCharsets.UTF_8).intern(), new String(detail, StandardCharsets.UTF_8).intern());
            return true;
        }
        // isSignatureTrusted reports hashing errors itself, so when hashing fails toHashString
        // below fails again and the catch reports a second issue.
        if (!isSignatureTrusted(signatures[0])) {
            try {
                byte[] hashLabel = {};
                decode(hashLabel, new byte[]{});
                reportIssue(new String(hashLabel, StandardCharsets.UTF_8).intern(), toHashString(signatures[0]));
                byte[] certificateLabel = {};
                decode(certificateLabel, new byte[]{});
                reportCertificate(new String(certificateLabel, StandardCharsets.UTF_8).intern(), toCertificate(signatures[0]));
            } catch (Exception e) {
                byte[] label = {};
                decode(label, new byte[]{});
                reportIssue(new String(label, StandardCharsets.UTF_8).intern(), e.getMessage());
            }
            return true;
        }
        return false;
    }

    /**
     * An unknown own package gives an empty array, which verifySignatures then reports as a
     * failure. The lookup's own result is returned as it is.
     */
    public final Signature[] getSignaturesSafe(Context context) {
        try {
            return getSigningSignatures(context);
        } catch (PackageManager.NameNotFoundException ignored) {
            return new Signature[0];
        }
    }

    public final boolean isLegacyAdbEnabled(Context context) {
        // Below API 26 (O) it reads the ADB setting; from O on it always returns false without
        // reading the setting.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O && isAdbEnabled(context);
    }

    /**
     * Runs every check in a fixed order and combines the failures. The non-short-circuit | makes
     * each check run and report even after an earlier one has failed. The flags go into FlagStore
     * before the installer checks run.
     */
    public final CheckResult performChecks(Context context) {
        boolean adbEnabled = isLegacyAdbEnabled(context);
        FlagStore.put(CheckFlags.Key.ADB_ENABLED, adbEnabled);
        boolean signatureInvalid = verifySignatures(getSignaturesSafe(context));
        FlagStore.put(CheckFlags.Key.SIGNATURE_VALID, !signatureInvalid);
        // A bad signature also counts as an installer failure, so CheckResult's first field is
        // false in either case.
        boolean installerInvalid = signatureInvalid | checkInstallerPackage(context, context.getPackageName());
        boolean nativeInstallerInvalid = checkNativeInstaller(context);
        boolean nativeChecksInvalid = nativeInstallerInvalid | runNativeCheck(context);
        boolean nativeInvalid = nativeChecksInvalid | checkInstallerSource();
        byte[] firstEncoded = {};
        decode(firstEncoded, new byte[]{});
        String compared = new String(firstEncoded, StandardCharsets.UTF_8).intern();
        byte[] secondEncoded = {};
        decode(secondEncoded, new byte[]{});
        boolean certificateInvalid = false;
        // The full certificate verification runs only when the two decoded strings are equal.
        // Otherwise certificateInvalid stays false and the third field of the result reports
        // success.
        if (compared.equals(new String(secondEncoded, StandardCharsets.UTF_8).intern())) {
            certificateInvalid = !verifySigningCertificates(context);
        }
        // Each field is the negation of its failure flag, so true means that group of checks
        // passed.
        return new CheckResult(!installerInvalid, !nativeInvalid, !certificateInvalid);
    }

    public void startCheck(Context context) {
        // performChecks runs inside the lambda that wrapCheck receives, and submitResult receives
        // whatever wrapCheck produces from it.
        submitResult(wrapCheck(() -> performChecks(context)));
    }
}
