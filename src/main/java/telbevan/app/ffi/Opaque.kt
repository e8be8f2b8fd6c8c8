package telbevan.app.ffi

import org.bouncycastle.crypto.ec.CustomNamedCurves
import org.bouncycastle.math.ec.ECPoint
import org.bouncycastle.util.BigIntegers
import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** An OPAQUE step failed. */
sealed class OpaqueException(message: String) : Exception(message) {
    /** The server's bytes are not a well-formed answer, or the server did not prove it holds the record. */
    class Malformed(message: String) : OpaqueException(message)

    /** The password does not open the record the server sent. */
    class WrongPassword : OpaqueException("the password does not open the stored record")
}

/** A secret that [close] wipes: an export key, or an envelope's data key. */
class Secret internal constructor(bytes: ByteArray) : AutoCloseable {
    private var bytes: ByteArray? = bytes

    internal fun bytes(): ByteArray = checkNotNull(bytes) { "the secret is closed" }

    override fun close() {
        bytes?.fill(0)
        bytes = null
    }
}

/** The first registration message for the server, and the state that finishes it. */
class RegistrationStart(val request: ByteArray, val registration: PasswordRegistration)

/** The record to upload to the server, and the export key the password now yields. */
class RegistrationFinish(val upload: ByteArray, val exportKey: Secret)

/** KE1 for the server, and the state that finishes the login. */
class LoginStart(val request: ByteArray, val login: PasswordLogin)

/** KE3 for the server, and the export key that the registration yielded. */
class LoginFinish(val finalization: ByteArray, val exportKey: Secret)

/** OPAQUE registration (RFC 9807, P256-SHA256, identity KSF) of [password]: the client's first step. */
fun startPasswordRegistration(password: String): RegistrationStart {
    val pw = password.toByteArray(Charsets.UTF_8)
    val blind = P256.randomScalar()
    return RegistrationStart(Opaque.blind(pw, blind), PasswordRegistration(pw, blind))
}

/** OPAQUE login (RFC 9807, P256-SHA256, identity KSF) with [password]: the client's KE1. */
fun startPasswordLogin(password: String): LoginStart {
    val pw = password.toByteArray(Charsets.UTF_8)
    val blind = P256.randomScalar()
    val secret = Opaque.dhKeyPair(random(Opaque.NN)).first
    val ke1 = Opaque.ke1(pw, blind, random(Opaque.NN), secret)
    return LoginStart(ke1, PasswordLogin(pw, blind, secret, ke1))
}

/** A registration waiting for the server's response. */
class PasswordRegistration internal constructor(
    private val password: ByteArray,
    private val blind: BigInteger,
) : AutoCloseable {
    /** Finishes on the server's response, given as a flipped buffer; reads it without moving it. */
    @Throws(OpaqueException::class)
    fun finish(response: ByteBuffer): RegistrationFinish {
        val (upload, exportKey) = Opaque.finishRegistration(password, blind, bytesOf(response), random(Opaque.NN))
        return RegistrationFinish(upload, Secret(exportKey))
    }

    override fun close() = password.fill(0)
}

/** A login waiting for the server's KE2. */
class PasswordLogin internal constructor(
    private val password: ByteArray,
    private val blind: BigInteger,
    private val secret: BigInteger,
    private val ke1: ByteArray,
) : AutoCloseable {
    /**
     * Finishes on the server's KE2, given as a flipped buffer.
     *
     * @throws OpaqueException.WrongPassword when the password does not open the record.
     */
    @Throws(OpaqueException::class)
    fun finish(response: ByteBuffer): LoginFinish {
        val done = Opaque.finishLogin(Opaque.CONTEXT, password, blind, secret, ke1, bytesOf(response))
        return LoginFinish(done.ke3, Secret(done.exportKey))
    }

    override fun close() = password.fill(0)
}

private fun bytesOf(buffer: ByteBuffer): ByteArray = ByteArray(buffer.remaining()).also { buffer.duplicate().get(it) }

internal fun random(size: Int): ByteArray = ByteArray(size).also(SecureRandom()::nextBytes)

/**
 * The P-256 group of the OPRF and the key exchange: compressed SEC1 points, and hash-to-curve
 * P256_XMD:SHA-256_SSWU_RO_ (RFC 9380).
 */
internal object P256 {
    private val params = CustomNamedCurves.getByName("P-256")
    private val curve = params.curve
    private val p = curve.field.characteristic
    private val a = curve.a.toBigInteger()
    private val b = curve.b.toBigInteger()
    val order: BigInteger = params.n

    fun encode(point: ECPoint): ByteArray = point.normalize().getEncoded(true)

    /** A compressed point that is on the curve and not the identity, or [OpaqueException.Malformed]. */
    fun decode(bytes: ByteArray): ECPoint {
        val point = runCatching { curve.decodePoint(bytes) }.getOrNull()
        if (bytes.size != 33 || point == null || point.isInfinity) throw OpaqueException.Malformed("not a P-256 point")
        return point
    }

    fun base(k: BigInteger): ECPoint = params.g.multiply(k)

    fun randomScalar(): BigInteger = BigIntegers.createRandomInRange(BigInteger.ONE, order - BigInteger.ONE, SecureRandom())

    fun scalarBytes(k: BigInteger): ByteArray = BigIntegers.asUnsignedByteArray(32, k)

    fun hashToGroup(msg: ByteArray, dst: ByteArray): ECPoint {
        val (u0, u1) = hashToField(msg, dst, 2, p)
        return mapToCurve(u0).add(mapToCurve(u1)).normalize()
    }

    fun hashToScalar(msg: ByteArray, dst: ByteArray): BigInteger = hashToField(msg, dst, 1, order)[0]

    private fun hashToField(msg: ByteArray, dst: ByteArray, count: Int, modulus: BigInteger): List<BigInteger> {
        val uniform = expandXmd(msg, dst, count * 48)
        return (0 until count).map { BigInteger(1, uniform.copyOfRange(48 * it, 48 * (it + 1))).mod(modulus) }
    }

    private fun expandXmd(msg: ByteArray, dst: ByteArray, length: Int): ByteArray {
        val dstPrime = dst + dst.size.toByte()
        val b0 = sha256(ByteArray(64), msg, i2osp(length, 2), byteArrayOf(0), dstPrime)
        var bi = sha256(b0, byteArrayOf(1), dstPrime)
        var out = bi
        var i = 2
        while (out.size < length) {
            bi = sha256(ByteArray(32) { (b0[it].toInt() xor bi[it].toInt()).toByte() }, byteArrayOf(i++.toByte()), dstPrime)
            out += bi
        }
        return out.copyOf(length)
    }

    /** The simplified SWU map for P-256, Z = -10 (RFC 9380 section 6.6.2). */
    private fun mapToCurve(u: BigInteger): ECPoint {
        fun m(x: BigInteger) = x.mod(p)
        val z = m(BigInteger.valueOf(-10))
        val u2 = m(u * u)
        val tv1 = m(z * z * u2 * u2 + z * u2)
        val x1 = if (tv1.signum() == 0) m(b * m(z * a).modInverse(p))
        else m(m(-b * a.modInverse(p)) * (BigInteger.ONE + tv1.modInverse(p)))
        val gx1 = m(x1.pow(3) + a * x1 + b)
        val x2 = m(z * u2 * x1)
        val (x, gx) = if (isSquare(gx1)) x1 to gx1 else x2 to m(x2.pow(3) + a * x2 + b)
        var y = gx.modPow((p + BigInteger.ONE).shiftRight(2), p)
        if (u.testBit(0) != y.testBit(0)) y = m(-y)
        return curve.createPoint(x, y)
    }

    private fun isSquare(v: BigInteger) = v.signum() == 0 || v.modPow((p - BigInteger.ONE).shiftRight(1), p) == BigInteger.ONE
}

/**
 * OPAQUE-3DH (RFC 9807) on P256-SHA256 with the identity KSF, no client or server identities (each
 * defaults to its public key), and the OPRF of RFC 9497 in mode 0. Both halves' primitives are
 * here; the app runs the client half.
 */
internal object Opaque {
    const val NN = 32
    private const val NH = 32
    private const val NE = 33

    /** The application context bound into every login transcript. */
    val CONTEXT = "telbevan-opaque-v1".toByteArray()

    private val OPRF_CONTEXT = "OPRFV1-".toByteArray() + 0.toByte() + "-P256-SHA256".toByteArray()

    /** The OPRF's blinded element of [input]. */
    fun blind(input: ByteArray, blind: BigInteger): ByteArray =
        P256.encode(P256.hashToGroup(input, "HashToGroup-".toByteArray() + OPRF_CONTEXT).multiply(blind))

    fun evaluate(key: BigInteger, blinded: ByteArray): ByteArray = P256.encode(P256.decode(blinded).multiply(key))

    private fun finalizeOprf(input: ByteArray, blind: BigInteger, evaluated: ByteArray): ByteArray {
        val unblinded = P256.encode(P256.decode(evaluated).multiply(blind.modInverse(P256.order)))
        return sha256(lp2(input), lp2(unblinded), "Finalize".toByteArray())
    }

    /** RFC 9497 DeriveKeyPair: the private scalar and the encoded public key. */
    fun deriveKeyPair(seed: ByteArray, info: String): Pair<BigInteger, ByteArray> {
        val input = seed + lp2(info.toByteArray())
        for (counter in 0..255) {
            val k = P256.hashToScalar(input + counter.toByte(), "DeriveKeyPair".toByteArray() + OPRF_CONTEXT)
            if (k.signum() != 0) return k to P256.encode(P256.base(k))
        }
        throw OpaqueException.Malformed("no key pair derives from this seed")
    }

    /** The server's OPRF key for one credential, from its OPRF seed. */
    fun oprfKey(oprfSeed: ByteArray, credentialId: ByteArray): BigInteger =
        deriveKeyPair(expand(oprfSeed, credentialId + "OprfKey".toByteArray(), NH), "OPAQUE-DeriveKeyPair").first

    fun dhKeyPair(seed: ByteArray) = deriveKeyPair(seed, "OPAQUE-DeriveDiffieHellmanKeyPair")

    fun dh(k: BigInteger, point: ByteArray): ByteArray = P256.encode(P256.decode(point).multiply(k))

    /** Extract("", concat(y, Stretch(y))) with the identity KSF. */
    private fun randomizedPassword(y: ByteArray) = extract(ByteArray(0), y + y)

    private fun cleartext(serverKey: ByteArray, clientKey: ByteArray) = serverKey + lp2(serverKey) + lp2(clientKey)

    /** The registration record (client key, masking key, envelope) and the export key. */
    fun finishRegistration(password: ByteArray, blind: BigInteger, response: ByteArray, nonce: ByteArray): Pair<ByteArray, ByteArray> {
        if (response.size != 2 * NE) throw OpaqueException.Malformed("a registration response is ${2 * NE} bytes")
        val serverKey = response.copyOfRange(NE, 2 * NE).also(P256::decode)
        val rpw = randomizedPassword(finalizeOprf(password, blind, response.copyOf(NE)))
        val (_, clientKey) = dhKeyPair(expand(rpw, nonce + "PrivateKey".toByteArray(), 32))
        val tag = hmac(expand(rpw, nonce + "AuthKey".toByteArray(), NH), nonce + cleartext(serverKey, clientKey))
        val record = clientKey + expand(rpw, "MaskingKey".toByteArray(), NH) + nonce + tag
        return record to expand(rpw, nonce + "ExportKey".toByteArray(), NH)
    }

    /** KE1: the blinded password, a nonce and the client's key share. */
    fun ke1(password: ByteArray, blind: BigInteger, nonce: ByteArray, secret: BigInteger): ByteArray =
        blind(password, blind) + nonce + P256.encode(P256.base(secret))

    class LoginDone(val ke3: ByteArray, val sessionKey: ByteArray, val exportKey: ByteArray)

    fun finishLogin(context: ByteArray, password: ByteArray, blind: BigInteger, secret: BigInteger, ke1: ByteArray, ke2: ByteArray): LoginDone {
        val credentialSize = NE + NN + NE + NN + NH
        if (ke2.size != credentialSize + NN + NE + NH) throw OpaqueException.Malformed("a KE2 is ${credentialSize + NN + NE + NH} bytes")
        val rpw = randomizedPassword(finalizeOprf(password, blind, ke2.copyOf(NE)))
        val maskingNonce = ke2.copyOfRange(NE, NE + NN)
        val pad = expand(expand(rpw, "MaskingKey".toByteArray(), NH), maskingNonce + "CredentialResponsePad".toByteArray(), NE + NN + NH)
        val plain = ByteArray(pad.size) { (pad[it].toInt() xor ke2[NE + NN + it].toInt()).toByte() }
        val serverKey = plain.copyOf(NE)
        val nonce = plain.copyOfRange(NE, NE + NN)
        // The envelope's tag is checked before any point is read: a wrong password unmasks noise.
        val (clientSecret, clientKey) = dhKeyPair(expand(rpw, nonce + "PrivateKey".toByteArray(), 32))
        val tag = hmac(expand(rpw, nonce + "AuthKey".toByteArray(), NH), nonce + cleartext(serverKey, clientKey))
        if (!MessageDigest.isEqual(tag, plain.copyOfRange(NE + NN, plain.size))) throw OpaqueException.WrongPassword()

        val serverNonce = ke2.copyOfRange(credentialSize, credentialSize + NN)
        val serverShare = ke2.copyOfRange(credentialSize + NN, credentialSize + NN + NE)
        val preamble = preamble(context, clientKey, ke1, serverKey, ke2.copyOf(credentialSize), serverNonce, serverShare)
        val keys = deriveKeys(dh(secret, serverShare) + dh(secret, serverKey) + dh(clientSecret, serverShare), preamble)
        val serverMac = hmac(keys.serverMac, sha256(preamble))
        if (!MessageDigest.isEqual(serverMac, ke2.copyOfRange(ke2.size - NH, ke2.size))) {
            throw OpaqueException.Malformed("the server did not prove that it holds the record")
        }
        return LoginDone(hmac(keys.clientMac, sha256(preamble, serverMac)), keys.session, expand(rpw, nonce + "ExportKey".toByteArray(), NH))
    }

    fun preamble(
        context: ByteArray, clientId: ByteArray, ke1: ByteArray, serverId: ByteArray,
        credentialResponse: ByteArray, serverNonce: ByteArray, serverShare: ByteArray,
    ): ByteArray = "OPAQUEv1-".toByteArray() + lp2(context) + lp2(clientId) + ke1 + lp2(serverId) +
        credentialResponse + serverNonce + serverShare

    class Keys(val serverMac: ByteArray, val clientMac: ByteArray, val session: ByteArray)

    fun deriveKeys(ikm: ByteArray, preamble: ByteArray): Keys {
        val prk = extract(ByteArray(0), ikm)
        val transcript = sha256(preamble)
        val handshake = expandLabel(prk, "HandshakeSecret", transcript)
        return Keys(
            expandLabel(handshake, "ServerMAC", ByteArray(0)),
            expandLabel(handshake, "ClientMAC", ByteArray(0)),
            expandLabel(prk, "SessionKey", transcript),
        )
    }

    private fun expandLabel(secret: ByteArray, label: String, context: ByteArray): ByteArray {
        val full = "OPAQUE-$label".toByteArray()
        return expand(secret, i2osp(NH, 2) + full.size.toByte() + full + context.size.toByte() + context, NH)
    }
}

internal fun sha256(vararg parts: ByteArray): ByteArray =
    MessageDigest.getInstance("SHA-256").run { parts.forEach(::update); digest() }

internal fun hmac(key: ByteArray, data: ByteArray): ByteArray =
    Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(key.takeIf { it.isNotEmpty() } ?: ByteArray(32), "HmacSHA256"))
        doFinal(data)
    }

/** HKDF-Extract with SHA-256; an empty salt is 32 zero bytes. */
internal fun extract(salt: ByteArray, ikm: ByteArray) = hmac(salt, ikm)

/** HKDF-Expand with SHA-256. */
internal fun expand(prk: ByteArray, info: ByteArray, length: Int): ByteArray {
    var block = ByteArray(0)
    var out = ByteArray(0)
    var i = 1
    while (out.size < length) {
        block = hmac(prk, block + info + i++.toByte())
        out += block
    }
    return out.copyOf(length)
}

private fun i2osp(value: Int, size: Int) = ByteArray(size) { (value ushr (8 * (size - 1 - it))).toByte() }

private fun lp2(bytes: ByteArray) = i2osp(bytes.size, 2) + bytes
