/*
 * Stand-in for the native core library libalnemex_core, loaded by core/NativeAlneMexCore.kt
 * through System.loadLibrary("alnemex_core"). Written from that file's parsers and its callers.
 *
 * Real work, handed on to Debian's libsecp256k1 (keys, BIP340 Schnorr, ECDH) and libsodium
 * (BLAKE2b, SHA-256/512, HMAC, ChaCha20-Poly1305, random bytes): BIP39 mnemonics (word list from
 * Debian's python3-mnemonic, built in at compile time), BIP32 keys on m/44'/111111'/a'/c/i, Kaspa
 * addresses (the same bech32 form as wallet/KaspaBech32.kt), raw and personal-message Schnorr
 * signatures, ECDH-sealed messages, contextual aliases, and transactions built from the UTXOs given
 * (inputs = outputs + fee, Kaspa-style sighash, ids as wallet/KaspaTransactionIdCalculator.kt).
 *
 * Plain stand-ins (see stand_in at the bottom): the programmable-backup, vault, scheduler and
 * inactivity-recovery functions answer a JSON refusal, and the two state/event hash functions hash
 * the JSON text as given; no served package does that work.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <secp256k1.h>
#include <secp256k1_ecdh.h>
#include <secp256k1_extrakeys.h>
#include <secp256k1_schnorrsig.h>
#include <sodium.h>
#include "wordlist.h"

#define FN(name) JNICALL Java_com_alnemex_android_core_NativeAlneMexCore_##name

static secp256k1_context *ctx;

/* ---- growing byte buffer ---- */
typedef struct { unsigned char *p; size_t n, cap; } buf;

static void put(buf *b, const void *d, size_t n) {
    if (b->n + n + 1 > b->cap) {
        b->cap = (b->n + n + 1) * 2;
        b->p = realloc(b->p, b->cap);
    }
    memcpy(b->p + b->n, d, n);
    b->n += n;
    b->p[b->n] = 0;
}
static void puts_(buf *b, const char *s) { put(b, s, strlen(s)); }
static void putle(buf *b, uint64_t v, int bytes) {
    unsigned char t[8];
    for (int i = 0; i < bytes; i++) t[i] = (unsigned char)(v >> (8 * i));
    put(b, t, bytes);
}
static void putu(buf *b, uint64_t v) { char t[24]; snprintf(t, sizeof t, "%llu", (unsigned long long)v); puts_(b, t); }
static void puthex(buf *b, const unsigned char *d, size_t n) {
    static const char *h = "0123456789abcdef";
    for (size_t i = 0; i < n; i++) { char t[2] = {h[d[i] >> 4], h[d[i] & 15]}; put(b, t, 2); }
}

/* ---- JNI helpers ---- */
static char err_msg[256];
static int fail(const char *m) { snprintf(err_msg, sizeof err_msg, "%s", m); return 0; }

static void throw_arg(JNIEnv *env) {
    jclass c = (*env)->FindClass(env, "java/lang/IllegalArgumentException");
    (*env)->ThrowNew(env, c, err_msg[0] ? err_msg : "native core error");
}

/* UTF-8 bytes of a Java string (String.getBytes("UTF-8")), NUL-terminated; caller frees. */
static char *utf8(JNIEnv *env, jstring s, size_t *len) {
    jclass c = (*env)->GetObjectClass(env, s);
    jmethodID m = (*env)->GetMethodID(env, c, "getBytes", "(Ljava/lang/String;)[B");
    jbyteArray a = (*env)->CallObjectMethod(env, s, m, (*env)->NewStringUTF(env, "UTF-8"));
    jsize n = (*env)->GetArrayLength(env, a);
    char *out = malloc(n + 1);
    (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *)out);
    out[n] = 0;
    if (len) *len = n;
    return out;
}

static jstring jstr(JNIEnv *env, const unsigned char *d, size_t n) {
    jbyteArray a = (*env)->NewByteArray(env, (jsize)n);
    (*env)->SetByteArrayRegion(env, a, 0, (jsize)n, (const jbyte *)d);
    jclass c = (*env)->FindClass(env, "java/lang/String");
    jmethodID m = (*env)->GetMethodID(env, c, "<init>", "([BLjava/lang/String;)V");
    return (*env)->NewObject(env, c, m, a, (*env)->NewStringUTF(env, "UTF-8"));
}

/* Returns the buffer as a Java string (or throws when ok is 0) and frees it. */
static jstring finish(JNIEnv *env, buf *b, int ok) {
    jstring r = NULL;
    if (ok) r = jstr(env, b->p ? b->p : (unsigned char *)"", b->n);
    else throw_arg(env);
    free(b->p);
    return r;
}

/* ---- hex ---- */
static int unhex(const char *s, unsigned char *out, size_t max, size_t *len) {
    size_t n = strlen(s);
    if (n % 2 || n / 2 > max) return 0;
    for (size_t i = 0; i < n / 2; i++) {
        unsigned v = 0;
        for (int k = 0; k < 2; k++) {
            char c = s[2 * i + k];
            v <<= 4;
            if (c >= '0' && c <= '9') v |= c - '0';
            else if (c >= 'a' && c <= 'f') v |= c - 'a' + 10;
            else if (c >= 'A' && c <= 'F') v |= c - 'A' + 10;
            else return 0;
        }
        out[i] = (unsigned char)v;
    }
    *len = n / 2;
    return 1;
}
static int unhex_exact(const char *s, unsigned char *out, size_t n) {
    size_t len;
    return unhex(s, out, n, &len) && len == n;
}
/* Decodes into a fresh buffer b (b->p may stay NULL when s is empty). */
static int unhex_buf(const char *s, buf *b) {
    size_t n = strlen(s), len;
    unsigned char *t = malloc(n / 2 + 1);
    int ok = unhex(s, t, n / 2 + 1, &len);
    if (ok && len) put(b, t, len);
    free(t);
    return ok;
}

/* ---- hashing ---- */
static void blake2b_keyed(unsigned char out[32], const char *key, const unsigned char *d, size_t n) {
    crypto_generichash(out, 32, d, n, (const unsigned char *)key, key ? strlen(key) : 0);
}

/* ---- Kaspa addresses (bech32 as in wallet/KaspaBech32.kt) ---- */
static const char *CHARSET = "qpzry9x8gf2tvdw0s3jn54khce6mua7l";

static uint64_t polymod(const unsigned char *v, size_t n) {
    static const uint64_t g[5] = {0x98f2bc8e61ULL, 0x79b76d99e2ULL, 0xf33e5fb3c4ULL, 0xae2eabe2a8ULL, 0x1e4f43e470ULL};
    uint64_t c = 1;
    for (size_t i = 0; i < n; i++) {
        uint64_t top = c >> 35;
        c = ((c & 0x7ffffffffULL) << 5) ^ v[i];
        for (int k = 0; k < 5; k++) if ((top >> k) & 1) c ^= g[k];
    }
    return c;
}

static const char *network_hrp(const char *network) {
    if (!strncmp(network, "testnet", 7)) return "kaspatest";
    if (!strcmp(network, "devnet")) return "kaspadev";
    if (!strcmp(network, "simnet")) return "kaspasim";
    return "kaspa";
}

static void address_encode(buf *out, const char *hrp, int version, const unsigned char *d, size_t n) {
    unsigned char words[128 + 40], payload[70];
    size_t hl = strlen(hrp), w = 0;
    payload[0] = (unsigned char)version;
    memcpy(payload + 1, d, n);
    for (size_t i = 0; i < hl; i++) words[w++] = hrp[i] & 31;
    words[w++] = 0;
    size_t start = w;
    int acc = 0, bits = 0;
    for (size_t i = 0; i < n + 1; i++) {
        acc = (acc << 8) | payload[i];
        bits += 8;
        while (bits >= 5) { bits -= 5; words[w++] = (acc >> bits) & 31; }
    }
    if (bits) words[w++] = (acc << (5 - bits)) & 31;
    size_t data_end = w;
    memset(words + w, 0, 8);
    uint64_t mod = polymod(words, w + 8) ^ 1;
    for (int i = 0; i < 8; i++) words[w++] = (mod >> (5 * (7 - i))) & 31;
    puts_(out, hrp);
    puts_(out, ":");
    for (size_t i = start; i < w; i++) put(out, &CHARSET[words[i]], 1);
    (void)data_end;
}

/* Decodes an address into its version and payload (32 or 33 bytes); hrp_out gets the prefix. */
static int address_decode(const char *addr, int *version, unsigned char *payload, size_t *plen, char *hrp_out) {
    const char *colon = strchr(addr, ':');
    if (!colon || colon == addr || colon - addr > 15 || strchr(colon + 1, ':')) return fail("Invalid Kaspa address");
    size_t hl = colon - addr, dl = strlen(colon + 1);
    unsigned char words[256];
    if (dl < 8 || dl + hl + 1 > sizeof words) return fail("Invalid Kaspa address");
    size_t w = 0;
    for (size_t i = 0; i < hl; i++) {
        char c = addr[i] | 0x20;
        hrp_out[i] = c;
        words[w++] = c & 31;
    }
    hrp_out[hl] = 0;
    words[w++] = 0;
    size_t start = w;
    for (size_t i = 0; i < dl; i++) {
        const char *p = strchr(CHARSET, colon[1 + i] | 0x20);
        if (!p || !colon[1 + i]) return fail("Invalid Kaspa address");
        words[w++] = (unsigned char)(p - CHARSET);
    }
    if (polymod(words, w) != 1) return fail("Invalid Kaspa address checksum");
    unsigned char bytes[160];
    size_t n = 0;
    int acc = 0, bits = 0;
    for (size_t i = start; i < w - 8; i++) {
        acc = ((acc << 5) | words[i]) & 0xfff;
        bits += 5;
        if (bits >= 8) { bits -= 8; bytes[n++] = (acc >> bits) & 0xff; }
    }
    if (bits >= 5 || ((acc << (8 - bits)) & 0xff)) return fail("Invalid Kaspa address padding");
    if (n < 2) return fail("Invalid Kaspa address");
    *version = bytes[0];
    *plen = n - 1;
    if (!((*version == 0 && *plen == 32) || (*version == 1 && *plen == 33) || (*version == 8 && *plen == 32)))
        return fail("Unsupported Kaspa address type");
    memcpy(payload, bytes + 1, n - 1);
    return 1;
}

/* Script public key of an address (version 0). */
static int address_script(const char *addr, buf *script) {
    int version;
    unsigned char payload[40];
    size_t n;
    char hrp[16];
    if (!address_decode(addr, &version, payload, &n, hrp)) return 0;
    unsigned char op;
    if (version == 0) { op = 0x20; put(script, &op, 1); put(script, payload, 32); op = 0xac; put(script, &op, 1); }
    else if (version == 1) { op = 0x21; put(script, &op, 1); put(script, payload, 33); op = 0xab; put(script, &op, 1); }
    else { op = 0xaa; put(script, &op, 1); op = 0x20; put(script, &op, 1); put(script, payload, 32); op = 0x87; put(script, &op, 1); }
    return 1;
}

/* ---- keys ---- */
static int load_key(const char *hex, unsigned char sk[32], secp256k1_keypair *kp) {
    if (!unhex_exact(hex, sk, 32) || !secp256k1_keypair_create(ctx, kp, sk)) return fail("Invalid private key");
    return 1;
}

static void xonly_of(const secp256k1_keypair *kp, unsigned char out[32]) {
    secp256k1_xonly_pubkey x;
    if (!secp256k1_keypair_xonly_pub(ctx, &x, NULL, kp)) memset(&x, 0, sizeof x);
    secp256k1_xonly_pubkey_serialize(ctx, out, &x);
}

/* Accepts an x-only (32-byte, even y) or compressed (33-byte) public key in hex. */
static int load_pubkey(const char *hex, secp256k1_pubkey *pk) {
    unsigned char t[33], b[33] = {0x02};
    size_t n;
    if (!unhex(hex, t, 33, &n) || n < 32) return fail("Invalid public key");
    memcpy(b + 33 - n, t, n);
    if (!secp256k1_ec_pubkey_parse(ctx, pk, b, 33)) return fail("Invalid public key");
    return 1;
}

static int aux_rand(const char *hex, unsigned char out[32]) {
    if (!*hex) { randombytes_buf(out, 32); return 1; }
    if (!unhex_exact(hex, out, 32)) return fail("Invalid aux randomness");
    return 1;
}

/* ECDH keeping only the x coordinate, so an x-only key gives the same secret either parity. */
static int x_only_hash(unsigned char *out, const unsigned char *x, const unsigned char *y, void *data) {
    (void)y; (void)data;
    memcpy(out, x, 32);
    return 1;
}
static int shared_x(const unsigned char sk[32], const secp256k1_pubkey *pk, unsigned char out[32]) {
    if (!secp256k1_ecdh(ctx, out, pk, sk, x_only_hash, NULL)) return fail("ECDH failed");
    return 1;
}

/* ---- BIP39 / BIP32 ---- */
static void hmac512(unsigned char out[64], const unsigned char *key, size_t kl, const unsigned char *d, size_t n) {
    crypto_auth_hmacsha512_state st;
    crypto_auth_hmacsha512_init(&st, key, kl);
    crypto_auth_hmacsha512_update(&st, d, n);
    crypto_auth_hmacsha512_final(&st, out);
}

static int word_index(const char *w, size_t n) {
    for (int i = 0; i < 2048; i++) if (strlen(BIP39_WORDS[i]) == n && !memcmp(BIP39_WORDS[i], w, n)) return i;
    return -1;
}

/* Checks the words and checksum, then writes the 64-byte seed (PBKDF2-HMAC-SHA512, 2048 rounds). */
static int mnemonic_seed(const char *mnemonic, unsigned char seed[64]) {
    char norm[1024];
    size_t nl = 0, words = 0;
    unsigned char bits[33] = {0};
    const char *p = mnemonic;
    while (*p) {
        while (*p == ' ' || *p == '\t' || *p == '\n' || *p == '\r') p++;
        if (!*p) break;
        const char *s = p;
        while (*p && *p != ' ' && *p != '\t' && *p != '\n' && *p != '\r') p++;
        size_t len = p - s;
        char w[16];
        if (len >= sizeof w || nl + len + 2 > sizeof norm || words >= 24) return fail("Invalid mnemonic");
        for (size_t i = 0; i < len; i++) w[i] = (s[i] >= 'A' && s[i] <= 'Z') ? s[i] + 32 : s[i];
        int idx = word_index(w, len);
        if (idx < 0) return fail("Invalid mnemonic word");
        for (int k = 0; k < 11; k++)
            if ((idx >> (10 - k)) & 1) bits[(words * 11 + k) / 8] |= 0x80 >> ((words * 11 + k) % 8);
        if (nl) norm[nl++] = ' ';
        memcpy(norm + nl, w, len);
        nl += len;
        words++;
    }
    if (words % 3 || words < 12) return fail("Invalid mnemonic length");
    size_t ent = words * 11 * 32 / 33 / 8, cs = words * 11 / 33;
    unsigned char h[32];
    crypto_hash_sha256(h, bits, ent);
    for (size_t k = 0; k < cs; k++) {
        size_t bit = ent * 8 + k;
        if (((bits[bit / 8] >> (7 - bit % 8)) & 1) != ((h[k / 8] >> (7 - k % 8)) & 1)) return fail("Invalid mnemonic checksum");
    }
    /* PBKDF2 with one 64-byte block: U1 = HMAC(P, "mnemonic" || 00000001), Ui = HMAC(P, Ui-1). */
    unsigned char salt[12] = {'m', 'n', 'e', 'm', 'o', 'n', 'i', 'c', 0, 0, 0, 1}, u[64];
    hmac512(u, (unsigned char *)norm, nl, salt, sizeof salt);
    memcpy(seed, u, 64);
    for (int i = 1; i < 2048; i++) {
        hmac512(u, (unsigned char *)norm, nl, u, 64);
        for (int k = 0; k < 64; k++) seed[k] ^= u[k];
    }
    return 1;
}

static int bip32_child(unsigned char key[32], unsigned char chain[32], uint32_t index) {
    unsigned char d[37], I[64];
    if (index & 0x80000000u) {
        d[0] = 0;
        memcpy(d + 1, key, 32);
    } else {
        secp256k1_pubkey pk;
        size_t len = 33;
        if (!secp256k1_ec_pubkey_create(ctx, &pk, key)) return fail("Invalid key");
        secp256k1_ec_pubkey_serialize(ctx, d, &len, &pk, SECP256K1_EC_COMPRESSED);
    }
    for (int i = 0; i < 4; i++) d[33 + i] = (unsigned char)(index >> (24 - 8 * i));
    hmac512(I, chain, 32, d, 37);
    if (!secp256k1_ec_seckey_tweak_add(ctx, I, key)) return fail("Invalid child key");
    memcpy(key, I, 32);
    memcpy(chain, I + 32, 32);
    return 1;
}

static int wallet_material(JNIEnv *env, jstring jm, jstring jn, int account, int chain, int index, buf *out) {
    char *m = utf8(env, jm, NULL), *net = utf8(env, jn, NULL);
    unsigned char seed[64], I[64], key[32], cc[32];
    int ok = mnemonic_seed(m, seed);
    if (ok && (account < 0 || chain < 0 || index < 0)) ok = fail("Negative derivation index");
    if (ok) {
        hmac512(I, (const unsigned char *)"Bitcoin seed", 12, seed, 64);
        memcpy(key, I, 32);
        memcpy(cc, I + 32, 32);
        uint32_t path[5] = {0x80000000u | 44, 0x80000000u | 111111, 0x80000000u | (uint32_t)account, (uint32_t)chain, (uint32_t)index};
        for (int i = 0; ok && i < 5; i++) ok = bip32_child(key, cc, path[i]);
    }
    if (ok) {
        secp256k1_keypair kp;
        unsigned char x[32];
        ok = secp256k1_keypair_create(ctx, &kp, key);
        xonly_of(&kp, x);
        puthex(out, key, 32);
        puts_(out, "\n");
        puthex(out, x, 32);
        puts_(out, "\n");
        address_encode(out, network_hrp(net), 0, x, 32);
    }
    sodium_memzero(seed, sizeof seed);
    sodium_memzero(key, sizeof key);
    free(m);
    free(net);
    return ok;
}

JNIEXPORT jstring FN(deriveWalletMaterialLinesNative)(JNIEnv *env, jclass c, jstring m, jstring n) {
    buf out = {0};
    return finish(env, &out, wallet_material(env, m, n, 0, 0, 0, &out));
}

JNIEXPORT jstring FN(deriveWalletMaterialAtPathLinesNative)(JNIEnv *env, jclass c, jstring m, jstring n, jint a, jint ch, jint i) {
    buf out = {0};
    return finish(env, &out, wallet_material(env, m, n, a, ch, i, &out));
}

JNIEXPORT jstring FN(generateMnemonicNative)(JNIEnv *env, jclass c) {
    unsigned char ent[33], h[32];
    buf out = {0};
    randombytes_buf(ent, 32);
    crypto_hash_sha256(h, ent, 32);
    ent[32] = h[0];
    for (int w = 0; w < 24; w++) {
        int idx = 0;
        for (int k = 0; k < 11; k++) {
            int bit = w * 11 + k;
            idx = (idx << 1) | ((ent[bit / 8] >> (7 - bit % 8)) & 1);
        }
        if (w) puts_(&out, " ");
        puts_(&out, BIP39_WORDS[idx]);
    }
    sodium_memzero(ent, sizeof ent);
    return finish(env, &out, 1);
}

/* ---- signatures ---- */
static jstring sign_common(JNIEnv *env, jstring jk, jstring jmsg, jstring jaux, int personal) {
    char *k = utf8(env, jk, NULL), *a = utf8(env, jaux, NULL);
    size_t ml;
    char *m = utf8(env, jmsg, &ml);
    unsigned char sk[32], aux[32], sig[64], h[32];
    secp256k1_keypair kp;
    buf out = {0};
    int ok = load_key(k, sk, &kp) && aux_rand(a, aux);
    if (ok && personal) {
        blake2b_keyed(h, "PersonalMessageSigningHash", (unsigned char *)m, ml);
        ok = secp256k1_schnorrsig_sign32(ctx, sig, h, &kp, aux);
    } else if (ok) {
        secp256k1_schnorrsig_extraparams ep = SECP256K1_SCHNORRSIG_EXTRAPARAMS_INIT;
        ep.ndata = aux;
        ok = secp256k1_schnorrsig_sign_custom(ctx, sig, (unsigned char *)m, ml, &kp, &ep);
    }
    if (ok) puthex(&out, sig, 64);
    sodium_memzero(sk, 32);
    free(k); free(a); free(m);
    return finish(env, &out, ok);
}

static jboolean verify_common(JNIEnv *env, jstring jp, jstring jmsg, jstring js, int personal) {
    char *p = utf8(env, jp, NULL), *s = utf8(env, js, NULL);
    size_t ml;
    char *m = utf8(env, jmsg, &ml);
    unsigned char x[32], sig[64], h[32];
    secp256k1_xonly_pubkey pk;
    int ok = unhex_exact(p, x, 32) && unhex_exact(s, sig, 64) && secp256k1_xonly_pubkey_parse(ctx, &pk, x);
    if (ok && personal) {
        blake2b_keyed(h, "PersonalMessageSigningHash", (unsigned char *)m, ml);
        ok = secp256k1_schnorrsig_verify(ctx, sig, h, 32, &pk);
    } else if (ok) {
        ok = secp256k1_schnorrsig_verify(ctx, sig, (unsigned char *)m, ml, &pk);
    }
    free(p); free(s); free(m);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring FN(signRawUtf8SchnorrNative)(JNIEnv *env, jclass c, jstring k, jstring m, jstring a) { return sign_common(env, k, m, a, 0); }
JNIEXPORT jboolean FN(verifyRawUtf8SchnorrNative)(JNIEnv *env, jclass c, jstring p, jstring m, jstring s) { return verify_common(env, p, m, s, 0); }
JNIEXPORT jstring FN(signKaspaPersonalMessageNative)(JNIEnv *env, jclass c, jstring k, jstring m, jstring a) { return sign_common(env, k, m, a, 1); }
JNIEXPORT jboolean FN(verifyKaspaPersonalMessageNative)(JNIEnv *env, jclass c, jstring p, jstring m, jstring s) { return verify_common(env, p, m, s, 1); }

/* ---- sealed messages: nonce(12) || ephemeral compressed key(33) || ChaCha20-Poly1305 ---- */
static int seal(const char *pub_hex, const unsigned char *pt, size_t pl, buf *ct) {
    secp256k1_pubkey pk, epk;
    unsigned char esk[32], x[32], key[32], nonce[12], eser[33];
    size_t el = 33;
    if (!load_pubkey(pub_hex, &pk)) return 0;
    do randombytes_buf(esk, 32); while (!secp256k1_ec_pubkey_create(ctx, &epk, esk));
    secp256k1_ec_pubkey_serialize(ctx, eser, &el, &epk, SECP256K1_EC_COMPRESSED);
    if (!shared_x(esk, &pk, x)) return 0;
    crypto_hash_sha256(key, x, 32);
    randombytes_buf(nonce, 12);
    unsigned char *c = malloc(pl + 16);
    unsigned long long cl;
    crypto_aead_chacha20poly1305_ietf_encrypt(c, &cl, pt, pl, eser, 33, NULL, nonce, key);
    put(ct, nonce, 12);
    put(ct, eser, 33);
    put(ct, c, cl);
    free(c);
    sodium_memzero(esk, 32);
    return 1;
}

JNIEXPORT jstring FN(encryptKasiaUtf8LinesNative)(JNIEnv *env, jclass c, jstring jp, jstring jt) {
    char *p = utf8(env, jp, NULL);
    size_t tl;
    char *t = utf8(env, jt, &tl);
    buf ct = {0}, out = {0};
    int ok = seal(p, (unsigned char *)t, tl, &ct);
    if (ok) {
        char *b64 = malloc(sodium_base64_ENCODED_LEN(ct.n, sodium_base64_VARIANT_ORIGINAL));
        sodium_bin2base64(b64, sodium_base64_ENCODED_LEN(ct.n, sodium_base64_VARIANT_ORIGINAL), ct.p, ct.n, sodium_base64_VARIANT_ORIGINAL);
        puts_(&out, b64);
        puts_(&out, "\n");
        puthex(&out, ct.p, ct.n);
        free(b64);
    }
    free(p); free(t); free(ct.p);
    return finish(env, &out, ok);
}

JNIEXPORT jstring FN(decryptKasiaUtf8HexNative)(JNIEnv *env, jclass c, jstring jk, jstring jh) {
    char *k = utf8(env, jk, NULL), *h = utf8(env, jh, NULL);
    buf ct = {0}, out = {0};
    unsigned char sk[32], x[32], key[32];
    secp256k1_keypair kp;
    secp256k1_pubkey epk;
    int ok = load_key(k, sk, &kp) && (unhex_buf(h, &ct) || fail("Invalid ciphertext hex"));
    if (ok && (ct.n < 12 + 33 + 16 || !secp256k1_ec_pubkey_parse(ctx, &epk, ct.p + 12, 33))) ok = fail("Invalid ciphertext");
    if (ok) ok = shared_x(sk, &epk, x);
    if (ok) {
        unsigned long long pl;
        unsigned char *pt = malloc(ct.n);
        crypto_hash_sha256(key, x, 32);
        if (crypto_aead_chacha20poly1305_ietf_decrypt(pt, &pl, NULL, ct.p + 45, ct.n - 45, ct.p + 12, 33, ct.p, key))
            ok = fail("Decryption failed");
        else put(&out, pt, pl);
        free(pt);
    }
    sodium_memzero(sk, 32);
    free(k); free(h); free(ct.p);
    return finish(env, &out, ok);
}

/* ---- contextual aliases: both sides derive the same alias for each direction ---- */
static void alias_for(buf *out, const unsigned char x[32], const char *from, const char *to) {
    buf d = {0};
    unsigned char h[32];
    puts_(&d, from);
    puts_(&d, "\n");
    puts_(&d, to);
    crypto_generichash(h, 32, d.p, d.n, x, 32);
    puthex(out, h, 6);
    free(d.p);
}

JNIEXPORT jstring FN(deriveContextualAliasesLinesNative)(JNIEnv *env, jclass c, jstring jk, jstring ja) {
    char *k = utf8(env, jk, NULL), *a = utf8(env, ja, NULL);
    unsigned char sk[32], payload[40], x[32], mine[32];
    size_t n;
    int version;
    char hrp[16];
    secp256k1_keypair kp;
    secp256k1_pubkey pk;
    buf out = {0}, me = {0}, peer = {0};
    for (char *p = a; *p; p++) if (*p >= 'A' && *p <= 'Z') *p += 32;
    int ok = load_key(k, sk, &kp) && address_decode(a, &version, payload, &n, hrp);
    if (ok && version != 0) ok = fail("Peer address has no Schnorr public key");
    if (ok) {
        unsigned char b[33] = {0x02};
        memcpy(b + 1, payload, 32);
        ok = secp256k1_ec_pubkey_parse(ctx, &pk, b, 33) && shared_x(sk, &pk, x);
    }
    if (ok) {
        xonly_of(&kp, mine);
        address_encode(&me, hrp, 0, mine, 32);
        puts_(&peer, a);
        alias_for(&out, x, (char *)peer.p, (char *)me.p); /* incoming: peer -> me */
        puts_(&out, "\n");
        alias_for(&out, x, (char *)me.p, (char *)peer.p); /* outgoing: me -> peer */
    }
    sodium_memzero(sk, 32);
    free(k); free(a); free(me.p); free(peer.p);
    return finish(env, &out, ok);
}

/* ---- scripts and hashes ---- */
JNIEXPORT jstring FN(kaspaScriptPublicKeyHexNative)(JNIEnv *env, jclass c, jstring ja) {
    char *a = utf8(env, ja, NULL);
    buf s = {0}, out = {0};
    int ok = address_script(a, &s);
    if (ok) puthex(&out, s.p, s.n);
    free(a); free(s.p);
    return finish(env, &out, ok);
}

JNIEXPORT jstring FN(kaspaScriptPublicKeyHashHexNative)(JNIEnv *env, jclass c, jstring ja) {
    char *a = utf8(env, ja, NULL);
    buf s = {0}, out = {0};
    unsigned char h[32];
    int ok = address_script(a, &s);
    if (ok) { blake2b_keyed(h, NULL, s.p, s.n); puthex(&out, h, 32); }
    free(a); free(s.p);
    return finish(env, &out, ok);
}

JNIEXPORT jstring FN(blake2b256Utf8HexNative)(JNIEnv *env, jclass c, jstring jv) {
    size_t n;
    char *v = utf8(env, jv, &n);
    unsigned char h[32];
    buf out = {0};
    blake2b_keyed(h, NULL, (unsigned char *)v, n);
    puthex(&out, h, 32);
    free(v);
    return finish(env, &out, 1);
}

static int contextual_payload(const char *pub, const char *alias, const char *text, size_t tl, buf *payload) {
    buf ct = {0};
    if (!*alias || strchr(alias, ':')) return fail("Invalid alias");
    if (!seal(pub, (const unsigned char *)text, tl, &ct)) return 0;
    puts_(payload, "ciph_msg:1:comm:");
    puts_(payload, alias);
    puts_(payload, ":");
    puthex(payload, ct.p, ct.n);
    free(ct.p);
    return 1;
}

JNIEXPORT jstring FN(buildContextualMessagePayloadHexNative)(JNIEnv *env, jclass c, jstring jp, jstring ja, jstring jt) {
    char *p = utf8(env, jp, NULL), *a = utf8(env, ja, NULL);
    size_t tl;
    char *t = utf8(env, jt, &tl);
    buf payload = {0}, out = {0};
    int ok = contextual_payload(p, a, t, tl, &payload);
    if (ok) puthex(&out, payload.p, payload.n);
    free(p); free(a); free(t); free(payload.p);
    return finish(env, &out, ok);
}

/* ---- transactions ---- */
typedef struct {
    unsigned char txid[32];
    uint32_t index;
    uint64_t amount;
    buf script;
    buf sig_script;
} tx_in;
typedef struct { uint64_t amount; buf script; } tx_out;
typedef struct {
    tx_in *in; size_t nin;
    tx_out out[16]; size_t nout;
    buf payload;
} tx;

static void tx_free(tx *t) {
    for (size_t i = 0; i < t->nin; i++) { free(t->in[i].script.p); free(t->in[i].sig_script.p); }
    for (size_t i = 0; i < t->nout; i++) free(t->out[i].script.p);
    free(t->in);
    free(t->payload.p);
}

/* UTXO lines: txid \t index \t amount \t daaScore \t isCoinbase \t scriptPublicKeyHex */
static int parse_utxos(const char *lines, tx_in **in, size_t *n) {
    size_t count = 0, cap = 0;
    *in = NULL;
    const char *p = lines;
    while (*p) {
        const char *e = strchr(p, '\n');
        size_t len = e ? (size_t)(e - p) : strlen(p);
        char line[4096 + 200], f[6][sizeof line];
        if (len >= sizeof line) return fail("Invalid UTXO line");
        memcpy(line, p, len);
        line[len] = 0;
        int k = 0;
        char *s = line;
        for (; k < 6; k++) {
            char *tab = strchr(s, '\t');
            if (!tab && k < 5) break;
            if (tab) *tab = 0;
            snprintf(f[k], sizeof f[k], "%s", s);
            s = tab ? tab + 1 : s + strlen(s);
        }
        if (k != 6) return fail("Invalid UTXO line");
        if (count == cap) { cap = cap ? cap * 2 : 8; *in = realloc(*in, cap * sizeof **in); }
        tx_in *u = &(*in)[count];
        memset(u, 0, sizeof *u);
        count++;
        *n = count;
        if (!unhex_exact(f[0], u->txid, 32) || !unhex_buf(f[5], &u->script)) return fail("Invalid UTXO");
        u->index = (uint32_t)strtoul(f[1], NULL, 10);
        u->amount = strtoull(f[2], NULL, 10);
        if (!u->amount) return fail("Invalid UTXO amount");
        p = e ? e + 1 : p + len;
    }
    *n = count;
    return 1;
}

/* The binary form that WalletSafeSendUnsignedAttestor re-encodes (4-byte length-prefixed blocks). */
static void tx_serialize(const tx *t, buf *o) {
    buf ins = {0}, outs = {0};
    unsigned char one = 1;
    putle(&ins, t->nin, 4);
    for (size_t i = 0; i < t->nin; i++) {
        buf op = {0}, ip = {0};
        put(&op, &one, 1); put(&op, t->in[i].txid, 32); putle(&op, t->in[i].index, 4);
        put(&ip, &one, 1); putle(&ip, op.n, 4); put(&ip, op.p, op.n);
        putle(&ip, t->in[i].sig_script.n, 4);
        if (t->in[i].sig_script.n) put(&ip, t->in[i].sig_script.p, t->in[i].sig_script.n);
        putle(&ip, 0, 8); put(&ip, &one, 1); put(&ip, &one, 1); putle(&ip, 0, 4);
        putle(&ins, ip.n, 4); put(&ins, ip.p, ip.n);
        free(op.p); free(ip.p);
    }
    putle(&outs, t->nout, 4);
    for (size_t i = 0; i < t->nout; i++) {
        buf b = {0};
        put(&b, &one, 1); putle(&b, t->out[i].amount, 8); putle(&b, 0, 2);
        putle(&b, t->out[i].script.n, 4); put(&b, t->out[i].script.p, t->out[i].script.n);
        put(&b, &one, 1); putle(&b, 0, 4);
        putle(&outs, b.n, 4); put(&outs, b.p, b.n);
        free(b.p);
    }
    unsigned char subnet[20] = {0};
    putle(o, 1, 2); putle(o, 0, 2);
    putle(o, ins.n, 4); put(o, ins.p, ins.n);
    putle(o, outs.n, 4); put(o, outs.p, outs.n);
    putle(o, 0, 8); put(o, subnet, 20); putle(o, 0, 8);
    putle(o, t->payload.n, 4); if (t->payload.n) put(o, t->payload.p, t->payload.n);
    putle(o, 0, 8); put(o, &one, 1); putle(o, 0, 4);
    free(ins.p); free(outs.p);
}

/* The model JSON in the one spelling WalletSafeSendUnsignedAttestor accepts. */
static void tx_json(const tx *t, buf *o) {
    puts_(o, "{\"version\":0,\"inputs\":[");
    for (size_t i = 0; i < t->nin; i++) {
        if (i) puts_(o, ",");
        puts_(o, "{\"previousOutpoint\":{\"transactionId\":\"");
        puthex(o, t->in[i].txid, 32);
        puts_(o, "\",\"index\":"); putu(o, t->in[i].index);
        puts_(o, "},\"signatureScript\":\"");
        puthex(o, t->in[i].sig_script.p, t->in[i].sig_script.n);
        puts_(o, "\",\"sequence\":0,\"sigOpCount\":1}");
    }
    puts_(o, "],\"outputs\":[");
    for (size_t i = 0; i < t->nout; i++) {
        if (i) puts_(o, ",");
        puts_(o, "{\"amount\":"); putu(o, t->out[i].amount);
        puts_(o, ",\"scriptPublicKey\":{\"version\":0,\"scriptPublicKey\":\"");
        puthex(o, t->out[i].script.p, t->out[i].script.n);
        puts_(o, "\"}}");
    }
    puts_(o, "],\"lockTime\":0,\"subnetworkId\":\"0000000000000000000000000000000000000000\",\"gas\":0,\"payload\":\"");
    puthex(o, t->payload.p, t->payload.n);
    puts_(o, "\",\"mass\":0}");
}

/* Id as KaspaTransactionIdCalculator: keyed BLAKE2b over the tx without signature scripts. */
static void tx_id(const tx *t, unsigned char id[32]) {
    buf b = {0};
    unsigned char subnet[20] = {0};
    putle(&b, 0, 2);
    putle(&b, t->nin, 8);
    for (size_t i = 0; i < t->nin; i++) { put(&b, t->in[i].txid, 32); putle(&b, t->in[i].index, 4); putle(&b, 0, 8); putle(&b, 0, 8); }
    putle(&b, t->nout, 8);
    for (size_t i = 0; i < t->nout; i++) {
        putle(&b, t->out[i].amount, 8); putle(&b, 0, 2);
        putle(&b, t->out[i].script.n, 8); put(&b, t->out[i].script.p, t->out[i].script.n);
    }
    putle(&b, 0, 8); put(&b, subnet, 20); putle(&b, 0, 8);
    putle(&b, t->payload.n, 8); if (t->payload.n) put(&b, t->payload.p, t->payload.n);
    blake2b_keyed(id, "TransactionID", b.p, b.n);
    free(b.p);
}

static void sh(unsigned char out[32], const buf *b) { blake2b_keyed(out, "TransactionSigningHash", b->p, b->n); }

/* Kaspa-style SIGHASH_ALL digest of input i. */
static void tx_sighash(const tx *t, size_t i, unsigned char out[32]) {
    buf prev = {0}, seq = {0}, ops = {0}, outs = {0}, pay = {0}, all = {0};
    unsigned char h[32], one = 1, zero20[20] = {0}, zero32[32] = {0};
    for (size_t k = 0; k < t->nin; k++) {
        put(&prev, t->in[k].txid, 32); putle(&prev, t->in[k].index, 4);
        putle(&seq, 0, 8);
        put(&ops, &one, 1);
    }
    for (size_t k = 0; k < t->nout; k++) {
        putle(&outs, t->out[k].amount, 8); putle(&outs, 0, 2);
        putle(&outs, t->out[k].script.n, 8); put(&outs, t->out[k].script.p, t->out[k].script.n);
    }
    putle(&all, 0, 2);
    sh(h, &prev); put(&all, h, 32);
    sh(h, &seq); put(&all, h, 32);
    sh(h, &ops); put(&all, h, 32);
    put(&all, t->in[i].txid, 32); putle(&all, t->in[i].index, 4);
    putle(&all, 0, 2); putle(&all, t->in[i].script.n, 8); put(&all, t->in[i].script.p, t->in[i].script.n);
    putle(&all, t->in[i].amount, 8); putle(&all, 0, 8); put(&all, &one, 1);
    sh(h, &outs); put(&all, h, 32);
    putle(&all, 0, 8); put(&all, zero20, 20); putle(&all, 0, 8);
    if (t->payload.n) { putle(&pay, t->payload.n, 8); put(&pay, t->payload.p, t->payload.n); sh(h, &pay); put(&all, h, 32); }
    else put(&all, zero32, 32);
    put(&all, &one, 1);
    sh(out, &all);
    free(prev.p); free(seq.p); free(ops.p); free(outs.p); free(pay.p); free(all.p);
}

/* Signs each input: OP_DATA_65 <64-byte Schnorr signature> SIGHASH_ALL. */
static int tx_sign(tx *t, const secp256k1_keypair *kp, const unsigned char aux[32]) {
    for (size_t i = 0; i < t->nin; i++) {
        unsigned char h[32], sig[64], a[32], op = 0x41, ht = 1;
        tx_sighash(t, i, h);
        memcpy(a, aux, 32);
        a[31] ^= (unsigned char)i;
        if (!secp256k1_schnorrsig_sign32(ctx, sig, h, kp, a)) return fail("Signing failed");
        t->in[i].sig_script.n = 0;
        put(&t->in[i].sig_script, &op, 1); put(&t->in[i].sig_script, sig, 64); put(&t->in[i].sig_script, &ht, 1);
    }
    return 1;
}

/* Fee from the signed size: mass = bytes * byteFactor + 1000 per signature operation. */
static uint64_t tx_fee(const tx *t, double mult, int64_t min_fee, int64_t byte_factor) {
    buf b = {0};
    tx_serialize(t, &b);
    uint64_t mass = (b.n + 66 * t->nin) * (uint64_t)byte_factor + 1000 * t->nin;
    free(b.p);
    double fee = ceil((double)mass * (double)min_fee * (mult > 0 ? mult : 1.0));
    return fee < 1 ? 1 : (uint64_t)fee;
}

typedef struct { const char *pk_hex, *sender, *utxos, *payload_hex, *aux_hex; double mult; int64_t min_fee, byte_factor; } tx_req;

/* Adds fixed outputs, then takes UTXOs in the given order until they cover outputs + fee, and
 * splits what is left over change_count outputs to the sender. exact: one output takes all less fee. */
static int build_tx(tx *t, const tx_req *r, uint64_t fixed_total, int change_count, int exact) {
    buf sender = {0};
    size_t navail;
    tx_in *avail;
    if (!address_script(r->sender, &sender)) return 0;
    if (!unhex_buf(r->payload_hex, &t->payload)) { free(sender.p); return fail("Invalid payload hex"); }
    if (!parse_utxos(r->utxos, &avail, &navail)) { t->in = avail; t->nin = navail; free(sender.p); return 0; }
    t->in = avail;
    t->nin = 0;
    uint64_t total = 0, fee = 0;
    int ok = 0;
    size_t fixed = t->nout;
    for (size_t i = 0; i < navail; i++) {
        if (!avail[i].script.n) put(&avail[i].script, sender.p, sender.n);
        total += avail[i].amount;
        t->nin = i + 1;
        if (exact) { if (i + 1 < navail) continue; }
        int changes = exact ? 0 : change_count;
        for (int c = 0; c < changes && t->nout < 16; c++) { t->out[t->nout].amount = 1; t->out[t->nout].script = (buf){0}; put(&t->out[t->nout].script, sender.p, sender.n); t->nout++; }
        fee = tx_fee(t, r->mult, r->min_fee, r->byte_factor);
        for (size_t c = fixed; c < t->nout; c++) free(t->out[c].script.p);
        t->nout = fixed;
        if (exact || total >= fixed_total + fee) { ok = 1; break; }
    }
    if (!ok || total < fixed_total + fee) {
        t->nin = navail;
        free(sender.p);
        return fail("Insufficient funds for outputs and fee");
    }
    for (size_t i = t->nin; i < navail; i++) free(avail[i].script.p);
    uint64_t change = total - fixed_total - fee;
    if (exact) {
        if (total <= fee) { free(sender.p); return fail("Insufficient funds for fee"); }
        t->out[0].amount = total - fee;
    } else if (change > 0) {
        int n = change_count < 1 ? 1 : change_count > 8 ? 8 : change_count;
        if ((uint64_t)n > change) n = 1;
        for (int c = 0; c < n; c++) {
            t->out[t->nout].amount = change / n + (c == 0 ? change % n : 0);
            t->out[t->nout].script = (buf){0};
            put(&t->out[t->nout].script, sender.p, sender.n);
            t->nout++;
        }
    }
    free(sender.p);
    return 1;
}

/* 8 lines: tx hex, payload hex, total input, output total, fee, allowOrphan, model JSON, tx id. */
static void tx_lines(const tx *t, buf *o) {
    buf b = {0};
    uint64_t in = 0, outs = 0;
    unsigned char id[32];
    for (size_t i = 0; i < t->nin; i++) in += t->in[i].amount;
    for (size_t i = 0; i < t->nout; i++) outs += t->out[i].amount;
    tx_serialize(t, &b);
    puthex(o, b.p, b.n); puts_(o, "\n");
    puthex(o, t->payload.p, t->payload.n); puts_(o, "\n");
    putu(o, in); puts_(o, "\n");
    putu(o, outs); puts_(o, "\n");
    putu(o, in - outs); puts_(o, "\nfalse\n");
    tx_json(t, o); puts_(o, "\n");
    tx_id(t, id);
    puthex(o, id, 32);
    free(b.p);
}

static jstring signed_tx(JNIEnv *env, tx_req *r, const char *recipient, uint64_t amount, int change_count, int exact) {
    tx t = {0};
    buf o = {0};
    unsigned char sk[32], aux[32];
    secp256k1_keypair kp;
    int ok = load_key(r->pk_hex, sk, &kp) && aux_rand(r->aux_hex, aux);
    if (ok && recipient) {
        ok = address_script(recipient, &t.out[0].script);
        t.out[0].amount = amount;
        t.nout = 1;
    }
    if (ok) ok = build_tx(&t, r, exact ? 0 : amount, change_count, exact);
    if (ok && exact && t.out[0].amount != amount) ok = fail("Exact sweep amount does not match inputs less fee");
    if (ok) ok = tx_sign(&t, &kp, aux);
    if (ok) tx_lines(&t, &o);
    sodium_memzero(sk, 32);
    tx_free(&t);
    return finish(env, &o, ok);
}

#define S(x) char *x = utf8(env, j_##x, NULL)

JNIEXPORT jstring FN(signContextualPayloadTransactionLinesNative)(JNIEnv *env, jclass c, jstring j_k, jstring j_sender,
        jstring j_payload, jstring j_utxos, jdouble mult, jlong changes, jlong minFee, jlong byteFactor, jstring j_aux) {
    S(k); S(sender); S(payload); S(utxos); S(aux);
    tx_req r = {k, sender, utxos, payload, aux, mult, minFee, byteFactor};
    jstring res = signed_tx(env, &r, NULL, 0, (int)changes, 0);
    free(k); free(sender); free(payload); free(utxos); free(aux);
    return res;
}

JNIEXPORT jstring FN(signRecipientPayloadTransactionLinesNative)(JNIEnv *env, jclass c, jstring j_k, jstring j_sender,
        jstring j_to, jlong amount, jstring j_payload, jstring j_utxos, jdouble mult, jlong changes, jlong minFee,
        jlong byteFactor, jstring j_aux) {
    S(k); S(sender); S(to); S(payload); S(utxos); S(aux);
    tx_req r = {k, sender, utxos, payload, aux, mult, minFee, byteFactor};
    jstring res = signed_tx(env, &r, to, (uint64_t)amount, (int)changes, 0);
    free(k); free(sender); free(to); free(payload); free(utxos); free(aux);
    return res;
}

JNIEXPORT jstring FN(signExactRecipientPayloadSweepLinesNative)(JNIEnv *env, jclass c, jstring j_k, jstring j_sender,
        jstring j_to, jlong amount, jstring j_payload, jstring j_utxos, jdouble mult, jlong minFee, jlong byteFactor,
        jstring j_aux) {
    S(k); S(sender); S(to); S(payload); S(utxos); S(aux);
    tx_req r = {k, sender, utxos, payload, aux, mult, minFee, byteFactor};
    jstring res = signed_tx(env, &r, to, (uint64_t)amount, 0, 1);
    free(k); free(sender); free(to); free(payload); free(utxos); free(aux);
    return res;
}

JNIEXPORT jstring FN(planExactRecipientPayloadSweepLinesNative)(JNIEnv *env, jclass c, jstring j_sender, jstring j_to,
        jstring j_payload, jstring j_utxos, jdouble mult, jlong minFee, jlong byteFactor) {
    S(sender); S(to); S(payload); S(utxos);
    tx_req r = {NULL, sender, utxos, payload, "", mult, minFee, byteFactor};
    tx t = {0};
    buf o = {0};
    int ok = address_script(to, &t.out[0].script);
    t.nout = 1;
    if (ok) ok = build_tx(&t, &r, 0, 0, 1);
    if (ok) {
        uint64_t in = 0;
        for (size_t i = 0; i < t.nin; i++) in += t.in[i].amount;
        putu(&o, in); puts_(&o, "\n"); putu(&o, in - t.out[0].amount); puts_(&o, "\n");
        putu(&o, t.out[0].amount); puts_(&o, "\nfalse");
    }
    tx_free(&t);
    free(sender); free(to); free(payload); free(utxos);
    return finish(env, &o, ok);
}

JNIEXPORT jstring FN(buildSignedContextualMessageTransactionLinesNative)(JNIEnv *env, jclass c, jstring j_k,
        jstring j_sender, jstring j_pub, jstring j_alias, jstring j_text, jstring j_utxos, jdouble mult, jlong minFee,
        jlong byteFactor, jstring j_aux) {
    S(k); S(sender); S(pub); S(alias); S(utxos); S(aux);
    size_t tl;
    char *text = utf8(env, j_text, &tl);
    buf payload = {0}, hex = {0};
    jstring res = NULL;
    if (contextual_payload(pub, alias, text, tl, &payload)) {
        puthex(&hex, payload.p, payload.n);
        tx_req r = {k, sender, utxos, (char *)hex.p, aux, mult, minFee, byteFactor};
        res = signed_tx(env, &r, NULL, 0, 1, 0);
    } else throw_arg(env);
    free(k); free(sender); free(pub); free(alias); free(utxos); free(aux); free(text); free(payload.p); free(hex.p);
    return res;
}

/* 7 lines: tx hex, total input, fee, change, allowOrphan, model JSON, tx id (inputs unsigned).
 * The caller plans the fee; this checks only that inputs = outputs + fee. */
JNIEXPORT jstring FN(buildUnsignedPrivatePaymentTransactionLinesNative)(JNIEnv *env, jclass c, jstring j_to,
        jstring j_change, jlong amount, jlong change_amount, jlong fee, jstring j_utxos, jdouble mult, jlong minFee,
        jlong byteFactor) {
    S(to); S(change); S(utxos);
    tx t = {0};
    buf o = {0}, b = {0};
    uint64_t in = 0;
    int ok = parse_utxos(utxos, &t.in, &t.nin) && address_script(to, &t.out[0].script);
    t.nout = 1;
    if (ok && change_amount > 0) {
        ok = *change ? address_script(change, &t.out[1].script) : fail("Change needs a change address");
        t.out[1].amount = (uint64_t)change_amount;
        t.nout = 2;
    }
    t.out[0].amount = (uint64_t)amount;
    for (size_t i = 0; ok && i < t.nin; i++) in += t.in[i].amount;
    if (ok && in != (uint64_t)amount + (uint64_t)change_amount + (uint64_t)fee) ok = fail("Inputs do not equal outputs plus fee");
    (void)mult; (void)minFee; (void)byteFactor; /* the fee was planned by the caller */
    if (ok) {
        unsigned char id[32];
        tx_serialize(&t, &b);
        puthex(&o, b.p, b.n); puts_(&o, "\n");
        putu(&o, in); puts_(&o, "\n"); putu(&o, fee); puts_(&o, "\n"); putu(&o, change_amount); puts_(&o, "\nfalse\n");
        tx_json(&t, &o); puts_(&o, "\n");
        tx_id(&t, id);
        puthex(&o, id, 32);
    }
    tx_free(&t);
    free(b.p); free(to); free(change); free(utxos);
    return finish(env, &o, ok);
}

/* ---- KNS: commit pays to a P2SH of <key> OP_CHECKSIG OP_FALSE OP_IF "kns" <payload> OP_ENDIF ---- */
static void push_data(buf *s, const unsigned char *d, size_t n) {
    unsigned char op;
    if (n < 0x4c) { op = (unsigned char)n; put(s, &op, 1); }
    else if (n <= 0xff) { op = 0x4c; put(s, &op, 1); putle(s, n, 1); }
    else if (n <= 0xffff) { op = 0x4d; put(s, &op, 1); putle(s, n, 2); }
    else { op = 0x4e; put(s, &op, 1); putle(s, n, 4); }
    put(s, d, n);
}

JNIEXPORT jstring FN(buildKnsDomainCommitTransactionLinesNative)(JNIEnv *env, jclass c, jstring j_k, jstring j_sender,
        jstring j_payload, jlong commit, jlong reveal, jstring j_utxos, jdouble mult, jlong minFee, jlong byteFactor,
        jstring j_aux) {
    S(k); S(sender); S(payload); S(utxos); S(aux);
    unsigned char sk[32], x[32], h[32];
    secp256k1_keypair kp;
    buf redeem = {0}, data = {0}, o = {0}, addr = {0};
    jstring res = NULL;
    int version;
    unsigned char pl[40];
    size_t n;
    char hrp[16];
    int ok = load_key(k, sk, &kp) && address_decode(sender, &version, pl, &n, hrp) && (unhex_buf(payload, &data) || fail("Invalid payload hex"));
    if (ok && reveal >= commit) ok = fail("Reveal amount must be below the commit amount");
    if (ok) {
        unsigned char op;
        xonly_of(&kp, x);
        push_data(&redeem, x, 32);
        op = 0xac; put(&redeem, &op, 1);
        op = 0x00; put(&redeem, &op, 1);
        op = 0x63; put(&redeem, &op, 1);
        push_data(&redeem, (const unsigned char *)"kns", 3);
        for (size_t i = 0; i < data.n; i += 520) push_data(&redeem, data.p + i, data.n - i < 520 ? data.n - i : 520);
        op = 0x68; put(&redeem, &op, 1);
        blake2b_keyed(h, NULL, redeem.p, redeem.n);
        address_encode(&addr, hrp, 8, h, 32);
        tx_req r = {k, sender, utxos, "", aux, mult, minFee, byteFactor};
        tx t = {0};
        buf lines = {0};
        unsigned char aux32[32];
        ok = aux_rand(aux, aux32) && address_script((char *)addr.p, &t.out[0].script);
        t.out[0].amount = (uint64_t)commit;
        t.nout = 1;
        if (ok) ok = build_tx(&t, &r, (uint64_t)commit, 1, 0);
        if (ok) ok = tx_sign(&t, &kp, aux32);
        if (ok) {
            tx_lines(&t, &lines);
            put(&o, lines.p, lines.n); puts_(&o, "\n");
            puthex(&o, redeem.p, redeem.n); puts_(&o, "\n");
            put(&o, addr.p, addr.n); puts_(&o, "\n");
            puthex(&o, t.out[0].script.p, t.out[0].script.n); puts_(&o, "\n");
            putu(&o, (uint64_t)commit); puts_(&o, "\n"); putu(&o, (uint64_t)reveal); puts_(&o, "\n0");
        }
        tx_free(&t);
        free(lines.p);
    }
    res = finish(env, &o, ok);
    sodium_memzero(sk, 32);
    free(k); free(sender); free(payload); free(utxos); free(aux); free(redeem.p); free(data.p); free(addr.p);
    return res;
}

/* Spends the commit output: signature script <sig> <redeem script>; pays the reveal amount. */
JNIEXPORT jstring FN(buildKnsRevealTransactionLinesNative)(JNIEnv *env, jclass c, jstring j_k, jstring j_wallet,
        jstring j_txid, jstring j_redeem, jstring j_spk, jlong commit, jlong reveal, jlong index, jstring j_target,
        jdouble mult, jlong minFee, jlong byteFactor, jstring j_aux) {
    S(k); S(wallet); S(txid); S(redeem); S(spk); S(target); S(aux);
    unsigned char sk[32], aux32[32];
    secp256k1_keypair kp;
    tx t = {0};
    buf o = {0}, rs = {0};
    t.in = calloc(1, sizeof(tx_in));
    t.nin = 1;
    int ok = load_key(k, sk, &kp) && aux_rand(aux, aux32) && (unhex_exact(txid, t.in[0].txid, 32) || fail("Invalid commit id"))
        && (unhex_buf(redeem, &rs) || fail("Invalid redeem script")) && (unhex_buf(spk, &t.in[0].script) || fail("Invalid script"));
    t.in[0].index = (uint32_t)index;
    t.in[0].amount = (uint64_t)commit;
    if (ok) ok = address_script(*target ? target : wallet, &t.out[0].script);
    t.out[0].amount = (uint64_t)reveal;
    t.nout = reveal > 0 ? 1 : 0;
    if (ok && (uint64_t)commit < (uint64_t)reveal + tx_fee(&t, mult, minFee, byteFactor)) ok = fail("Commit amount does not cover reveal and fee");
    if (ok) {
        unsigned char h[32], sig[64], ht = 1;
        buf sigp = {0};
        tx_sighash(&t, 0, h);
        ok = secp256k1_schnorrsig_sign32(ctx, sig, h, &kp, aux32);
        put(&sigp, sig, 64); put(&sigp, &ht, 1);
        push_data(&t.in[0].sig_script, sigp.p, sigp.n);
        push_data(&t.in[0].sig_script, rs.p, rs.n);
        free(sigp.p);
    }
    if (ok) tx_lines(&t, &o);
    sodium_memzero(sk, 32);
    tx_free(&t);
    free(rs.p); free(k); free(wallet); free(txid); free(redeem); free(spk); free(target); free(aux);
    return finish(env, &o, ok);
}

/* ---- plain stand-ins: vault, scheduler, backup and inactivity-recovery engines ---- */
static jstring stand_in(JNIEnv *env, const char *fn) {
    buf o = {0};
    puts_(&o, "{\"ok\":false,\"error\":\"unsupported\",\"function\":\"");
    puts_(&o, fn);
    puts_(&o, "\",\"message\":\"Not available in the stand-in core library\"}");
    return finish(env, &o, 1);
}

static jstring text_hash(JNIEnv *env, jstring j, const char *key) {
    size_t n;
    char *v = utf8(env, j, &n);
    unsigned char h[32];
    buf o = {0};
    blake2b_keyed(h, key, (unsigned char *)v, n);
    puthex(&o, h, 32);
    free(v);
    return finish(env, &o, 1);
}

#define STAND_IN(name, ...) JNIEXPORT jstring FN(name)(JNIEnv *env, jclass c, __VA_ARGS__) { return stand_in(env, #name); }
STAND_IN(inspectToccataTransactionV1JsonNative, jstring a)
STAND_IN(composeRecipientLockedPaymentV1JsonNative, jstring a, jstring b)
STAND_IN(composeScheduledPaymentV1JsonNative, jstring a, jstring b)
STAND_IN(composeAllowlistVaultV1JsonNative, jstring a, jstring b)
STAND_IN(composeSavingsTimelockV1JsonNative, jstring a, jstring b)
STAND_IN(composeInactivityVaultV1JsonNative, jstring a, jstring b)
STAND_IN(preflightInactivityRecoveryExportV1JsonNative, jstring a)
STAND_IN(preflightInactivityRecoveryExportV2BytesNative, jbyteArray a)
STAND_IN(canonicalizeProgrammableBackupV1BytesNative, jbyteArray a)
STAND_IN(canonicalizeProgrammableBackupLifecycleV1BytesNative, jbyteArray a)
STAND_IN(preflightProgrammableBackupV1BytesNative, jbyteArray a)
STAND_IN(verifyTestnet10RpcIndexerEvidenceV1BytesNative, jbyteArray a)
STAND_IN(projectInactivityRecoveryBeneficiaryPolicyV1BytesNative, jbyteArray a)
STAND_IN(projectInactivityRecoveryChainBindingRequestV1BytesNative, jbyteArray a)
STAND_IN(authenticateInactivityRecoveryChainBindingEvidenceEnvelopeV1BytesNative, jbyteArray a, jbyteArray b, jlong t)
STAND_IN(projectInactivityRecoverySubmissionCandidateV1BytesNative, jbyteArray a, jbyteArray b, jbyteArray d, jlong t)
STAND_IN(encryptInactivityRecoveryExportV2BytesNative, jbyteArray a, jbyteArray b)
STAND_IN(preflightInactivityRecoveryExportEncryptedV1BytesNative, jbyteArray a, jbyteArray b)
STAND_IN(projectInactivityRecoveryBeneficiaryPolicyEncryptedV1BytesNative, jbyteArray a, jbyteArray b)
STAND_IN(projectInactivityRecoveryChainBindingRequestEncryptedV1BytesNative, jbyteArray a, jbyteArray b)
STAND_IN(projectInactivityRecoverySubmissionCandidateEncryptedV1BytesNative, jbyteArray a, jbyteArray b, jbyteArray d, jbyteArray e, jlong t)
STAND_IN(reduceScheduledPaymentSchedulerV1JsonNative, jstring a, jstring b)
STAND_IN(reduceVaultLifecycleV1JsonNative, jstring a, jstring b)
STAND_IN(reduceInactivityVaultLifecycleV1JsonNative, jstring a, jstring b)

JNIEXPORT jstring FN(vaultLifecycleStateHashV1JsonNative)(JNIEnv *env, jclass c, jstring s) { return text_hash(env, s, "VaultLifecycleState"); }
JNIEXPORT jstring FN(vaultLifecycleEventHashV1JsonNative)(JNIEnv *env, jclass c, jstring s) { return text_hash(env, s, "VaultLifecycleEvent"); }
JNIEXPORT jstring FN(inactivityVaultLifecycleStateHashV1JsonNative)(JNIEnv *env, jclass c, jstring s) { return text_hash(env, s, "InactivityVaultState"); }
JNIEXPORT jstring FN(inactivityVaultLifecycleEventHashV1JsonNative)(JNIEnv *env, jclass c, jstring s) { return text_hash(env, s, "InactivityVaultEvent"); }

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void)vm; (void)reserved;
    if (sodium_init() < 0) return JNI_ERR;
    ctx = secp256k1_context_create(SECP256K1_CONTEXT_NONE);
    unsigned char seed[32];
    randombytes_buf(seed, 32);
    if (!secp256k1_context_randomize(ctx, seed)) return JNI_ERR;
    return JNI_VERSION_1_6;
}
