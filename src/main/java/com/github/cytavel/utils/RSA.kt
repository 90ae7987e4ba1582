package com.github.cytavel.utils

import android.util.Base64
import java.io.File
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object RSA {
    // public half of the key pair that signs the config and reads DesKey on the server
    private const val PUBLIC_KEY =
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAuN2r/sI1Tqa84ojTq9MV3HgMGX+9dF9g9lHziTFFkJ44qWFEollJW9WdV8X9M4itKIHpQ2hZxtl3JeUu0fSFfXNhpsY/WYTQDIKkjFwUvkOG93x+ov558INDSHWo+btQJJVEwpBgynJfYr+SQsdY9BQTFKS7PNVFRpTC+ZFCb0mazL0bcKD0eWuokNeVgwTs+BsWM+GkAiz9k9wCAvMoQl3BT8BMCVedQcuX4Z1QmNmxI8J31trFOKrx0cHB/h3/+CMsDS5WUdfg+E877WmmI1TB5Ra8awMoPL37mrfxydEMuNgH29YXeZtyUd8yEAzTcdIQleVQUDwQJLf4UU5wrwIDAQAB"

    fun getPublicKeyFromString(): PublicKey {
        val spec = X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT))
        return KeyFactory.getInstance("RSA").generatePublic(spec)
    }

    // Base64 text with line breaks (callers strip "\n")
    fun encrypt(data: ByteArray, key: PublicKey): String {
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        return Base64.encodeToString(cipher.doFinal(data), Base64.DEFAULT)
    }

    // AES/CBC with the key's UTF-8 bytes; throws when the key or data do not fit
    fun decryptAES(data: ByteArray, key: String, iv: ByteArray): String {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key.toByteArray(Charsets.UTF_8), "AES"), IvParameterSpec(iv))
        return String(cipher.doFinal(data), Charsets.UTF_8)
    }

    // checks a Base64 SHA256withRSA signature of content; false when it does not match or cannot be read
    fun verify(key: PublicKey, content: String, sign: String): Boolean {
        return try {
            val s = Signature.getInstance("SHA256withRSA")
            s.initVerify(key)
            s.update(content.toByteArray(Charsets.UTF_8))
            s.verify(Base64.decode(sign, Base64.DEFAULT))
        } catch (e: Exception) {
            false
        }
    }

    // lowercase hex MD5 of the file, "" when it cannot be read
    fun getFileMD5(path: String): String {
        return try {
            val md = MessageDigest.getInstance("MD5")
            File(path).forEachBlock { buf, n -> md.update(buf, 0, n) }
            md.digest().joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            ""
        }
    }
}
