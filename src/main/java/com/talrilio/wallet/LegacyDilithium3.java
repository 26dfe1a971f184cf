/*
 * Signs and verifies messages with Dilithium3 keys in a fixed legacy byte layout, using SHAKE from
 * Bouncy Castle for hashing and sampling. sign unpacks the secret key and expands the matrix A
 * from rho, then runs a rejection loop: it draws a masking vector y, derives a challenge from the
 * high bits of A·y, and retries until every norm and hint bound holds. verify rebuilds those high
 * bits from z, t1, the challenge and the hints, then compares the recomputed challenge seed with
 * the stored one. Both paths share the ZETAS table, the number-theoretic transform helpers and
 * Montgomery arithmetic.
 */
package com.talrilio.wallet;

import java.util.Arrays;

import org.bouncycastle.crypto.digests.SHAKEDigest;

/**
 * Dilithium3 signing and verification in the legacy parameter set and encoding.
 */
public final class LegacyDilithium3 {
    /**
     * Public key is rho (32 bytes) followed by K=6 polynomials of t1 at 320 bytes each: 32 + 6*320
     * = 1952.
     */
    public static final int PUBLIC_KEY_BYTES = 1952;
    /**
     * Signature is cTilde (32) + L=5 packed z polynomials (5*640 = 3200) + OMEGA hint index bytes
     * + K per-polynomial end counts: 32 + 3200 + 55 + 6 = 3293.
     */
    public static final int SIGNATURE_BYTES = 3293;
    /**
     * Secret key is rho, key, tr (3*32) + s1 (5*128) + s2 (6*128) + t0 (6*416): 96 + 640 + 768 +
     * 2496 = 4000.
     */
    public static final int SECRET_KEY_BYTES = 4000;

    private static final int N = 256;
    private static final int Q = 8380417;
    /**
     * Used by montgomeryReduce to cancel the low 32 bits of a product modulo Q.
     */
    private static final int QINV = 58728449;
    private static final int D = 13;
    private static final int K = 6;
    private static final int L = 5;
    private static final int GAMMA1 = 1 << 19;
    /**
     * GAMMA1 = 524288 bounds the mask y; GAMMA2 = 261888, so high bits come from steps of 2*GAMMA2
     * = 523776 and take 16 values (0..15).
     */
    private static final int GAMMA2 = (Q - 1) / 32;
    private static final int BETA = 196;
    private static final int ETA = 4;
    private static final int TAU = 49;
    private static final int OMEGA = 55;
    private static final int CRHBYTES = 64;
    private static final int SEEDBYTES = 32;
    private static final int POLYT0_PACKEDBYTES = 416;
    private static final int POLYZ_PACKEDBYTES = 640;
    /**
     * Each w1 coefficient fits in 4 bits, so 256 coefficients * 4 / 8 = 128 bytes per polynomial.
     */
    private static final int POLYW1_PACKEDBYTES = 128;
    private static final int POLYETA_PACKEDBYTES = 128;
    /**
     * Built once during class initialisation, so every sign and verify call reads the same table.
     */
    private static final int[] ZETAS = buildZetas();

    private LegacyDilithium3() {
    }

    /**
     * Checks only that the key pair is consistent: the tr stored in the secret key must equal
     * SHAKE256 of the public key, and both keys must start with the same rho. Null or wrong-length
     * input returns false and never throws.
     */
    public static boolean matches(byte[] secretKey, byte[] publicKey) {
        if (secretKey == null || publicKey == null
                || secretKey.length != SECRET_KEY_BYTES
                || publicKey.length != PUBLIC_KEY_BYTES) {
            return false;
        }
        byte[] publicKeyHash = shake256(SEEDBYTES, publicKey);
        // tr sits in the third 32-byte field of the secret key, after rho and key.
        byte[] secretKeyHash = Arrays.copyOfRange(secretKey, 2 * SEEDBYTES, 3 * SEEDBYTES);
        if (!Arrays.equals(publicKeyHash, secretKeyHash)) {
            return false;
        }
        byte[] secretKeyRho = Arrays.copyOfRange(secretKey, 0, SEEDBYTES);
        byte[] publicKeyRho = Arrays.copyOfRange(publicKey, 0, SEEDBYTES);
        return Arrays.equals(secretKeyRho, publicKeyRho);
    }

    /**
     * Deterministic: the mask seed rhoPrime comes only from key and the message digest, so one key
     * and one message always give the same signature. secretKey and message must not be null; a
     * wrong key length throws IllegalArgumentException.
     */
    public static byte[] sign(byte[] secretKey, byte[] message) {
        if (secretKey.length != SECRET_KEY_BYTES) {
            throw new IllegalArgumentException("secret key size");
        }

        int offset = 0;
        byte[] rho = Arrays.copyOfRange(secretKey, offset, offset + SEEDBYTES);
        offset += SEEDBYTES;
        byte[] key = Arrays.copyOfRange(secretKey, offset, offset + SEEDBYTES);
        offset += SEEDBYTES;
        byte[] tr = Arrays.copyOfRange(secretKey, offset, offset + SEEDBYTES);
        offset += SEEDBYTES;

        int[][] s1 = new int[L][];
        for (int i = 0; i < L; i++) {
            s1[i] = unpackEta(secretKey, offset);
            offset += POLYETA_PACKEDBYTES;
        }

        int[][] s2 = new int[K][];
        for (int i = 0; i < K; i++) {
            s2[i] = unpackEta(secretKey, offset);
            offset += POLYETA_PACKEDBYTES;
        }

        int[][] t0 = new int[K][];
        for (int i = 0; i < K; i++) {
            t0[i] = unpackT0(secretKey, offset);
            offset += POLYT0_PACKEDBYTES;
        }

        // mu = SHAKE256(tr || message) with 64 output bytes, hashed again to seed the masks and
        // the challenge.
        byte[] mu = shake256(CRHBYTES, tr, message);
        byte[] rhoPrime = shake256(CRHBYTES, key, mu);

        // matrixA is a K-by-L grid of int[] slots, which the loop fills with
        // polynomials already in NTT form.
        int[][][] matrixA = new int[K][L][];
        for (int i = 0; i < K; i++) {
            for (int j = 0; j < L; j++) {
                // The 16-bit nonce (i << 8) + j is fed low byte first, so entry A[i][j] absorbs
                // bytes j then i; verify uses the same formula.
                matrixA[i][j] = uniform(rho, (i << 8) + j);
            }
        }

        // The secret polynomials are moved into NTT form once, outside the loop, because every
        // attempt multiplies them by a fresh challenge.
        for (int i = 0; i < L; i++) {
            ntt(s1[i]);
        }
        for (int i = 0; i < K; i++) {
            ntt(s2[i]);
        }
        for (int i = 0; i < K; i++) {
            ntt(t0[i]);
        }

        // Each attempt takes its own nonce block: attempt 0 uses nonces 0..4, attempt 1 uses 5..9,
        // so a rejected attempt never reuses its y.
        int nonce = 0;
        while (true) {
            int[][] y = new int[L][];
            for (int i = 0; i < L; i++) {
                y[i] = uniformGamma1(rhoPrime, nonce * L + i);
            }
            nonce++;

            int[][] z = new int[L][];
            for (int i = 0; i < L; i++) {
                // y is cloned because it is needed again in normal form for z = y + c*s1, while
                // the copy is transformed in place.
                z[i] = y[i].clone();
                ntt(z[i]);
            }

            int[][] w0 = new int[K][];
            int[][] w1 = new int[K][];
            for (int i = 0; i < K; i++) {
                int[] w = pointwise(matrixA[i][0], z[0]);
                for (int j = 1; j < L; j++) {
                    int[] product = pointwise(matrixA[i][j], z[j]);
                    for (int coefficient = 0; coefficient < N; coefficient++) {
                        w[coefficient] += product[coefficient];
                    }
                }
                // Summed products are reduced first so the inverse transform starts from small
                // values. invnttTomont offsets the Montgomery factor that pointwise leaves behind,
                // and caddq moves negatives into [0, Q) before decompose.
                reduce(w);
                invnttTomont(w);
                caddq(w);

                w0[i] = new int[N];
                w1[i] = new int[N];
                for (int coefficient = 0; coefficient < N; coefficient++) {
                    // decompose returns {high, low}; the high parts feed the challenge hash and
                    // the low parts are checked and used for hints below.
                    int[] decomposed = decompose(w[coefficient]);
                    w1[i][coefficient] = decomposed[0];
                    w0[i][coefficient] = decomposed[1];
                }
            }

            // Legacy Dilithium packs two 4-bit w1 coefficients per byte.
            byte[] w1Bytes = new byte[K * POLYW1_PACKEDBYTES];
            for (int i = 0; i < K; i++) {
                for (int j = 0; j < POLYW1_PACKEDBYTES; j++) {
                    w1Bytes[i * POLYW1_PACKEDBYTES + j] = (byte) (w1[i][2 * j] | (w1[i][2 * j + 1] << 4));
                }
            }
            // cTilde = SHAKE256(mu || packed w1), 32 bytes. It is stored verbatim in the signature
            // and expanded into the sparse challenge, which is then transformed for pointwise use.
            byte[] cTilde = shake256(SEEDBYTES, mu, w1Bytes);
            int[] challenge = challenge(cTilde);
            ntt(challenge);

            boolean reject = false;
            for (int i = 0; i < L && !reject; i++) {
                // z[i] is overwritten by y + c*s1 as each polynomial passes. The loop stops at the
                // first one whose norm reaches GAMMA1 - BETA, and the attempt restarts with new y.
                int[] product = pointwise(challenge, s1[i]);
                invnttTomont(product);
                for (int coefficient = 0; coefficient < N; coefficient++) {
                    product[coefficient] += y[i][coefficient];
                }
                reduce(product);
                if (chknorm(product, GAMMA1 - BETA)) {
                    reject = true;
                }
                z[i] = product;
            }
            if (reject) {
                continue;
            }

            for (int i = 0; i < K && !reject; i++) {
                int[] product = pointwise(challenge, s2[i]);
                invnttTomont(product);
                for (int coefficient = 0; coefficient < N; coefficient++) {
                    // Subtracting c*s2 gives the low bits of A*z - c*t; if any reach GAMMA2 -
                    // BETA, the high bits could shift and verification would fail.
                    w0[i][coefficient] -= product[coefficient];
                }
                reduce(w0[i]);
                if (chknorm(w0[i], GAMMA2 - BETA)) {
                    reject = true;
                }
            }
            if (reject) {
                continue;
            }

            int[][] ct0 = new int[K][];
            for (int i = 0; i < K && !reject; i++) {
                int[] product = pointwise(challenge, t0[i]);
                invnttTomont(product);
                reduce(product);
                // c*t0 must stay below GAMMA2, or a single hint could not correct the high bits.
                if (chknorm(product, GAMMA2)) {
                    reject = true;
                }
                ct0[i] = product;
            }
            if (reject) {
                continue;
            }

            int hintCount = 0;
            for (int i = 0; i < K; i++) {
                for (int coefficient = 0; coefficient < N; coefficient++) {
                    w0[i][coefficient] += ct0[i][coefficient];
                    // A hint is set where adding c*t0 pushes the low part outside (-GAMMA2,
                    // GAMMA2]; the case equal to -GAMMA2 counts only when the high part is
                    // nonzero. ct0 is reused to hold these hint bits.
                    int hintBit = w0[i][coefficient] > GAMMA2
                            || w0[i][coefficient] < -GAMMA2
                            || (w0[i][coefficient] == -GAMMA2 && w1[i][coefficient] != 0) ? 1 : 0;
                    ct0[i][coefficient] = hintBit;
                    hintCount += hintBit;
                }
            }
            // More than OMEGA set hints cannot fit the fixed hint area, so the attempt is
            // rejected.
            if (hintCount > OMEGA) {
                continue;
            }

            byte[] signature = new byte[SIGNATURE_BYTES];
            int sigOffset = 0;
            System.arraycopy(cTilde, 0, signature, 0, SEEDBYTES);
            sigOffset += SEEDBYTES;
            for (int i = 0; i < L; i++) {
                packZ(z[i], signature, sigOffset);
                sigOffset += POLYZ_PACKEDBYTES;
            }

            // Hint indices of all polynomials go into one OMEGA-byte area in ascending order.
            // After polynomial i, byte OMEGA + i records the running count, which marks where that
            // polynomial's indices end; unused index bytes stay zero from the array allocation.
            int hintPosition = 0;
            for (int i = 0; i < K; i++) {
                for (int coefficient = 0; coefficient < N; coefficient++) {
                    if (ct0[i][coefficient] != 0) {
                        signature[sigOffset + hintPosition] = (byte) coefficient;
                        hintPosition++;
                    }
                }
                signature[sigOffset + OMEGA + i] = (byte) hintPosition;
            }
            return signature;
        }
    }

    /**
     * Returns false, never throws, on null input, wrong lengths, badly formed hints or too-large
     * z; otherwise it reports whether the recomputed challenge seed equals cTilde.
     */
    public static boolean verify(byte[] publicKey, byte[] message, byte[] signature) {
        if (publicKey == null || message == null || signature == null
                || publicKey.length != PUBLIC_KEY_BYTES
                || signature.length != SIGNATURE_BYTES) {
            return false;
        }

        byte[] rho = Arrays.copyOfRange(publicKey, 0, SEEDBYTES);
        int[][] t1 = new int[K][];
        int offset = SEEDBYTES;
        for (int i = 0; i < K; i++) {
            t1[i] = unpackT1(publicKey, offset);
            // 320 bytes per t1 polynomial: 256 coefficients * 10 bits / 8.
            offset += 320;
        }

        int sigOffset = 0;
        byte[] cTilde = Arrays.copyOfRange(signature, sigOffset, sigOffset + SEEDBYTES);
        sigOffset += SEEDBYTES;

        int[][] z = new int[L][];
        for (int i = 0; i < L; i++) {
            z[i] = unpackZ(signature, sigOffset);
            sigOffset += POLYZ_PACKEDBYTES;
        }

        int[][] h = new int[K][];
        for (int i = 0; i < K; i++) {
            h[i] = new int[N];
        }

        int previousEnd = 0;
        for (int i = 0; i < K; i++) {
            // The end count for polynomial i must not fall below the previous one and must not
            // exceed OMEGA, so index positions are never read past the hint area.
            int end = signature[sigOffset + OMEGA + i] & 0xff;
            if (end < previousEnd || end > OMEGA) {
                return false;
            }
            for (int j = previousEnd; j < end; j++) {
                int index = signature[sigOffset + j] & 0xff;
                if (index >= N) {
                    return false;
                }
                // Indices inside one polynomial must strictly increase. Together with the
                // zero-padding check below, this allows only one encoding per hint vector.
                if (j > previousEnd && index <= (signature[sigOffset + j - 1] & 0xff)) {
                    return false;
                }
                h[i][index] = 1;
            }
            previousEnd = end;
        }
        // Every index byte after the last used position must be zero.
        for (int i = previousEnd; i < OMEGA; i++) {
            if (signature[sigOffset + i] != 0) {
                return false;
            }
        }

        for (int i = 0; i < L; i++) {
            if (chknorm(z[i], GAMMA1 - BETA)) {
                return false;
            }
        }

        // tr is recomputed from the public key instead of read from a secret key, so mu matches
        // sign only when the secret key stores this same hash.
        byte[] tr = shake256(SEEDBYTES, publicKey);
        byte[] mu = shake256(CRHBYTES, tr, message);

        int[][][] matrixA = new int[K][L][];
        for (int i = 0; i < K; i++) {
            for (int j = 0; j < L; j++) {
                matrixA[i][j] = uniform(rho, (i << 8) + j);
            }
        }

        int[] challenge = challenge(cTilde);
        ntt(challenge);
        for (int i = 0; i < L; i++) {
            ntt(z[i]);
        }
        for (int i = 0; i < K; i++) {
            for (int coefficient = 0; coefficient < N; coefficient++) {
                // t1 holds the high bits of t; shifting by D = 13 restores its scale as t1 * 2^13
                // before the transform.
                t1[i][coefficient] <<= D;
            }
            ntt(t1[i]);
        }

        int[][] w1 = new int[K][];
        for (int i = 0; i < K; i++) {
            int[] w = pointwise(matrixA[i][0], z[0]);
            for (int j = 1; j < L; j++) {
                int[] product = pointwise(matrixA[i][j], z[j]);
                for (int coefficient = 0; coefficient < N; coefficient++) {
                    w[coefficient] += product[coefficient];
                }
            }
            // w = A*z - c*(t1 * 2^D); with valid hints its high bits equal the signer's w1.
            int[] product = pointwise(challenge, t1[i]);
            for (int coefficient = 0; coefficient < N; coefficient++) {
                w[coefficient] -= product[coefficient];
            }
            reduce(w);
            invnttTomont(w);
            caddq(w);

            w1[i] = new int[N];
            for (int coefficient = 0; coefficient < N; coefficient++) {
                // useHint applies each hint bit to correct the high part that was lost by dropping
                // t0.
                w1[i][coefficient] = useHint(w[coefficient], h[i][coefficient]);
            }
        }

        byte[] w1Bytes = new byte[K * POLYW1_PACKEDBYTES];
        for (int i = 0; i < K; i++) {
            for (int j = 0; j < POLYW1_PACKEDBYTES; j++) {
                w1Bytes[i * POLYW1_PACKEDBYTES + j] = (byte) (w1[i][2 * j] | (w1[i][2 * j + 1] << 4));
            }
        }
        // Uses the same 4-bit packing and hash as sign, so a valid signature reproduces cTilde
        // exactly.
        byte[] calculatedTilde = shake256(SEEDBYTES, mu, w1Bytes);
        return Arrays.equals(cTilde, calculatedTilde);
    }

    /**
     * With no hint it returns the high part unchanged; otherwise it steps up when the low part is
     * positive and down otherwise, wrapping with & 15. For example, high part 15 with a positive
     * low part gives 0.
     */
    private static int useHint(int a, int hint) {
        int[] decomposed = decompose(a);
        if (hint == 0) {
            return decomposed[0];
        }
        if (decomposed[1] > 0) {
            return (decomposed[0] + 1) & 15;
        }
        return (decomposed[0] - 1) & 15;
    }

    /**
     * Reads 4 coefficients of 10 bits from every 5 bytes, least-significant bits first, over 64
     * groups.
     */
    private static int[] unpackT1(byte[] bytes, int offset) {
        int[] coefficients = new int[N];
        for (int i = 0; i < N / 4; i++) {
            int byte0 = bytes[offset + 5 * i] & 0xff;
            int byte1 = bytes[offset + 5 * i + 1] & 0xff;
            int byte2 = bytes[offset + 5 * i + 2] & 0xff;
            int byte3 = bytes[offset + 5 * i + 3] & 0xff;
            int byte4 = bytes[offset + 5 * i + 4] & 0xff;
            coefficients[4 * i] = (byte0 | (byte1 << 8)) & 0x3ff;
            coefficients[4 * i + 1] = ((byte1 >> 2) | (byte2 << 6)) & 0x3ff;
            coefficients[4 * i + 2] = ((byte2 >> 4) | (byte3 << 4)) & 0x3ff;
            coefficients[4 * i + 3] = ((byte4 << 2) | (byte3 >> 6)) & 0x3ff;
        }
        return coefficients;
    }

    /**
     * Reads 2 coefficients of 20 bits from every 5 bytes, with byte2 split between them, and maps
     * each stored value v to GAMMA1 - v. This is the inverse of packZ.
     */
    private static int[] unpackZ(byte[] bytes, int offset) {
        int[] coefficients = new int[N];
        for (int i = 0; i < N / 2; i++) {
            int byte0 = bytes[offset + 5 * i] & 0xff;
            int byte1 = bytes[offset + 5 * i + 1] & 0xff;
            int byte2 = bytes[offset + 5 * i + 2] & 0xff;
            int byte3 = bytes[offset + 5 * i + 3] & 0xff;
            int byte4 = bytes[offset + 5 * i + 4] & 0xff;
            int value = (byte0 | (byte1 << 8) | (byte2 << 16)) & 0xfffff;
            coefficients[2 * i] = GAMMA1 - value;
            value = ((byte2 >> 4) | (byte3 << 4) | (byte4 << 12)) & 0xfffff;
            coefficients[2 * i + 1] = GAMMA1 - value;
        }
        return coefficients;
    }

    /**
     * Entry i is the constant 4193792 times 1753 raised to the 8-bit reversal of i, mod Q, then
     * centred into (-(Q-1)/2, (Q-1)/2]. Entry 0 is cleared because ntt and invnttTomont only read
     * entries 1..255.
     */
    private static int[] buildZetas() {
        int[] zetas = new int[N];
        for (int i = 0; i < N; i++) {
            // Integer.reverse(i) >>> 24 reverses the low 8 bits of i; for example, i = 1 gives
            // exponent 128.
            long zeta = 4193792L * modPow(1753L, Integer.reverse(i) >>> 24) % Q;
            if (zeta > (Q - 1) / 2) {
                zeta -= Q;
            }
            zetas[i] = (int) zeta;
        }
        zetas[0] = 0;
        return zetas;
    }

    /**
     * Square-and-multiply modulo Q. The long products stay below Q^2, which fits comfortably in a
     * long.
     */
    private static long modPow(long base, int exponent) {
        long value = 1L;
        long current = base % Q;
        int remaining = exponent;
        while (remaining > 0) {
            if ((remaining & 1) != 0) {
                value = value * current % Q;
            }
            current = current * current % Q;
            remaining >>= 1;
        }
        return value;
    }

    /**
     * Each coefficient is replaced with a smaller value congruent mod Q; the result is not always
     * in [0, Q).
     */
    private static void reduce(int[] coefficients) {
        for (int coefficient = 0; coefficient < N; coefficient++) {
            coefficients[coefficient] = reduce32(coefficients[coefficient]);
        }
    }

    /**
     * (x >> 31) is -1 for a negative x and 0 otherwise, so Q is added only to negative
     * coefficients.
     */
    private static void caddq(int[] coefficients) {
        for (int coefficient = 0; coefficient < N; coefficient++) {
            coefficients[coefficient] += (coefficients[coefficient] >> 31) & Q;
        }
    }

    /**
     * In-place forward transform over 8 levels (block half-sizes 128 down to 1), using 1 + 2 + ...
     * + 128 = 255 twiddles in increasing order. Sums and differences are not reduced between
     * levels, so callers pass small inputs.
     */
    private static void ntt(int[] coefficients) {
        int k = 0;
        for (int level = N / 2; level > 0; level >>= 1) {
            for (int offset = 0; offset < N; offset += 2 * level) {
                int zeta = ZETAS[++k];
                for (int j = offset; j < offset + level; j++) {
                    int t = montgomeryReduce((long) zeta * coefficients[j + level]);
                    coefficients[j + level] = coefficients[j] - t;
                    coefficients[j] = coefficients[j] + t;
                }
            }
        }
    }

    private static void invnttTomont(int[] coefficients) {
        final int f = 41978;
        int k = N;
        for (int level = 1; level < N; level <<= 1) {
            for (int offset = 0; offset < N; offset += 2 * level) {
                // Walks the twiddles back from entry 255 down to 1, negated, undoing the forward
                // levels in reverse order.
                int zeta = -ZETAS[--k];
                for (int j = offset; j < offset + level; j++) {
                    int t = coefficients[j];
                    coefficients[j] = t + coefficients[j + level];
                    coefficients[j + level] = t - coefficients[j + level];
                    coefficients[j + level] = montgomeryReduce((long) zeta * coefficients[j + level]);
                }
            }
        }
        // A final Montgomery multiply by the fixed factor f scales every coefficient once after
        // all levels.
        for (int j = 0; j < N; j++) {
            coefficients[j] = montgomeryReduce((long) f * coefficients[j]);
        }
    }

    /**
     * Coefficient-wise product of two NTT-form polynomials; each result carries an extra 2^-32
     * factor from montgomeryReduce.
     */
    private static int[] pointwise(int[] left, int[] right) {
        int[] result = new int[N];
        for (int i = 0; i < N; i++) {
            result[i] = montgomeryReduce((long) left[i] * right[i]);
        }
        return result;
    }

    /**
     * Returns true when the check fails: when the bound itself exceeds (Q-1)/8, or when any
     * coefficient's absolute value is at least the bound.
     */
    private static boolean chknorm(int[] coefficients, int bound) {
        if (bound > (Q - 1) / 8) {
            return true;
        }
        for (int i = 0; i < N; i++) {
            int value = coefficients[i];
            // For a negative value, value << 1 equals 2*value, so subtracting it gives -value;
            // nonnegative values are left as they are.
            value -= (value >> 31) & (value << 1);
            if (value >= bound) {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits a (in [0, Q)) into a high part in 0..15 and a low part, with a = high * 2*GAMMA2 +
     * low mod Q. For example, a = 523776 gives (523776+127)>>7 = 4092, then (4092*1025 + 2^21) >>
     * 22 = 1, so the high part is 1 and the low part is 0.
     */
    private static int[] decompose(int a) {
        int rPlus = a + 127;
        rPlus >>= 7;
        // Multiplying by 1025 and shifting by 22 after the earlier shift by 7 approximates
        // rounding a / (2*GAMMA2); the & 15 wraps a result of 16 back to 0.
        rPlus = (rPlus * 1025) + (1 << 21);
        rPlus >>= 22;
        rPlus &= 15;

        int a0 = a - rPlus * (2 * GAMMA2);
        // If the low part exceeds (Q-1)/2, Q is subtracted so it comes out centred around zero.
        a0 -= ((Q - 1) / 2 - a0) >> 31 & Q;
        return new int[]{rPlus, a0};
    }

    /**
     * Samples a polynomial uniform in [0, Q) by rejection. Each 3-byte chunk from SHAKE128(seed ||
     * nonce low || nonce high) is masked to 23 bits and kept only if it is below Q, so the number
     * of bytes read varies.
     */
    private static int[] uniform(byte[] seed, int nonce) {
        SHAKEDigest xof = new SHAKEDigest(128);
        xof.update(seed, 0, seed.length);
        xof.update((byte) nonce);
        xof.update((byte) (nonce >> 8));

        int[] coefficients = new int[N];
        byte[] block = new byte[3];
        int count = 0;
        while (count < N) {
            xof.doOutput(block, 0, block.length);
            int value = ((block[0] & 0xff)
                    | ((block[1] & 0xff) << 8)
                    | ((block[2] & 0xff) << 16)) & 0x7fffff;
            if (value < Q) {
                coefficients[count++] = value;
            }
        }
        return coefficients;
    }

    /**
     * Fills a mask polynomial from 640 SHAKE256 bytes using the same 20-bit layout as unpackZ, so
     * coefficients lie in [-GAMMA1 + 1, GAMMA1]. Only the low 16 bits of nonce are absorbed.
     */
    private static int[] uniformGamma1(byte[] seed, int nonce) {
        SHAKEDigest xof = new SHAKEDigest(256);
        xof.update(seed, 0, seed.length);
        xof.update((byte) nonce);
        xof.update((byte) (nonce >> 8));

        byte[] stream = new byte[POLYZ_PACKEDBYTES];
        xof.doOutput(stream, 0, stream.length);
        int[] coefficients = new int[N];
        for (int i = 0; i < N / 2; i++) {
            int byte0 = stream[5 * i] & 0xff;
            int byte1 = stream[5 * i + 1] & 0xff;
            int byte2 = stream[5 * i + 2] & 0xff;
            int byte3 = stream[5 * i + 3] & 0xff;
            int byte4 = stream[5 * i + 4] & 0xff;
            int value = (byte0 | (byte1 << 8) | (byte2 << 16)) & 0xfffff;
            coefficients[2 * i] = GAMMA1 - value;
            value = ((byte2 >> 4) | (byte3 << 4) | (byte4 << 12)) & 0xfffff;
            coefficients[2 * i + 1] = GAMMA1 - value;
        }
        return coefficients;
    }

    /**
     * Builds a challenge with exactly TAU = 49 coefficients set to +1 or -1. The first 8 squeezed
     * bytes give the sign bits, and later bytes drive a shuffle.
     */
    private static int[] challenge(byte[] seed) {
        SHAKEDigest xof = new SHAKEDigest(256);
        xof.update(seed, 0, seed.length);

        byte[] signBytes = new byte[8];
        xof.doOutput(signBytes, 0, signBytes.length);
        long signs = 0;
        for (int i = 0; i < 8; i++) {
            signs |= (long) (signBytes[i] & 0xff) << (8 * i);
        }

        int[] coefficients = new int[N];
        byte[] byteBuffer = new byte[1];
        // For each position top from 207 to 255, bytes greater than top are rejected. The existing
        // coefficient at the chosen index moves to top, and the index gets the new sign; a sign
        // bit of 1 gives -1.
        for (int top = N - TAU; top < N; top++) {
            int value;
            do {
                xof.doOutput(byteBuffer, 0, 1);
                value = byteBuffer[0] & 0xff;
            } while (value > top);
            coefficients[top] = coefficients[value];
            coefficients[value] = (int) (1 - 2 * (signs & 1));
            signs >>>= 1;
        }
        return coefficients;
    }

    /**
     * Two 4-bit fields per byte, low nibble first; each field v becomes ETA - v.
     */
    private static int[] unpackEta(byte[] bytes, int offset) {
        int[] coefficients = new int[N];
        for (int i = 0; i < N / 2; i++) {
            int byteValue = bytes[offset + i];
            coefficients[2 * i] = ETA - (byteValue & 15);
            coefficients[2 * i + 1] = ETA - ((byteValue & 0xff) >> 4);
        }
        return coefficients;
    }

    /**
     * Unpacks 8 coefficients of 13 bits from each 13-byte block, least significant first; 32
     * blocks give 416 bytes.
     */
    private static int[] unpackT0(byte[] bytes, int offset) {
        int[] coefficients = new int[N];
        for (int i = 0; i < N / 8; i++) {
            int[] bytesBlock = new int[D];
            for (int j = 0; j < D; j++) {
                bytesBlock[j] = bytes[offset + i * D + j] & 0xff;
            }
            int base = 8 * i;
            coefficients[base] = (bytesBlock[0] | (bytesBlock[1] << 8)) & 8191;
            coefficients[base + 1] = ((bytesBlock[1] >> 5) | (bytesBlock[2] << 3) | (bytesBlock[3] << 11)) & 8191;
            coefficients[base + 2] = ((bytesBlock[3] >> 2) | (bytesBlock[4] << 6)) & 8191;
            coefficients[base + 3] = ((bytesBlock[4] >> 7) | (bytesBlock[5] << 1) | (bytesBlock[6] << 9)) & 8191;
            coefficients[base + 4] = ((bytesBlock[6] >> 4) | (bytesBlock[7] << 4) | (bytesBlock[8] << 12)) & 8191;
            coefficients[base + 5] = ((bytesBlock[8] >> 1) | (bytesBlock[9] << 7)) & 8191;
            coefficients[base + 6] = ((bytesBlock[9] >> 6) | (bytesBlock[10] << 2) | (bytesBlock[11] << 10)) & 8191;
            coefficients[base + 7] = ((bytesBlock[11] >> 3) | (bytesBlock[12] << 5)) & 8191;
            for (int j = 0; j < 8; j++) {
                // Maps each stored value v to 2^12 - v, so coefficients lie in [-4095, 4096].
                coefficients[base + j] = (1 << (D - 1)) - coefficients[base + j];
            }
        }
        return coefficients;
    }

    /**
     * Writes 2 coefficients per 5 bytes as GAMMA1 - c, the inverse of unpackZ. It assumes each
     * coefficient lies in [-GAMMA1 + 1, GAMMA1] so that GAMMA1 - c fits in 20 bits.
     */
    private static void packZ(int[] coefficients, byte[] output, int offset) {
        for (int i = 0; i < N / 2; i++) {
            int value1 = GAMMA1 - coefficients[2 * i];
            int value2 = GAMMA1 - coefficients[2 * i + 1];
            output[offset + 5 * i] = (byte) value1;
            output[offset + 5 * i + 1] = (byte) (value1 >> 8);
            // The middle byte holds bits 16-19 of the first value in its low nibble and bits 0-3
            // of the second value in its high nibble.
            output[offset + 5 * i + 2] = (byte) ((value1 >> 16) | (value2 << 4));
            output[offset + 5 * i + 3] = (byte) (value2 >> 4);
            output[offset + 5 * i + 4] = (byte) (value2 >> 12);
        }
    }

    /**
     * Hashes the concatenated parts and returns length output bytes. Every part must be non-null,
     * and a new digest is created on each call.
     */
    private static byte[] shake256(int length, byte[]... parts) {
        SHAKEDigest xof = new SHAKEDigest(256);
        for (byte[] part : parts) {
            xof.update(part, 0, part.length);
        }
        byte[] output = new byte[length];
        xof.doFinal(output, 0, output.length);
        return output;
    }

    /**
     * Returns a value congruent to operand * 2^-32 mod Q. The low 32 bits of operand * QINV select
     * the multiple of Q that clears the low word before the shift.
     */
    private static int montgomeryReduce(long operand) {
        int t = (int) operand * QINV;
        t = (int) ((operand - ((long) t * Q)) >> 32);
        return t;
    }

    /**
     * Subtracts round(operand / 2^23) multiples of Q. For example, operand = Q gives (8380417 +
     * 4194304) >> 23 = 1, so the result is 0.
     */
    private static int reduce32(int operand) {
        return operand - ((operand + (1 << 22)) >> 23) * Q;
    }
}
