/*
 * Decrypts a Base64 string with AES under a key held in the code, reads the plaintext as JSON and
 * returns its "secret" string field. It is a single stateless call that needs no setup.
 */
package com.ralrivex.library.diglett_data

import android.util.Base64

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

import org.json.JSONException
import org.json.JSONObject

object DiglettGuard {

  private const val ALGORITHM = "AES"
  private const val TRANSFORMATION = "AES/ECB/NoPadding"
  private const val TARGET_FIELD = "secret"

  fun unlock(encrypted: String): String {
    val key = Base64.decode("BASE64_AES_KEY_PLACEHOLDER", Base64.DEFAULT)
    val secretKey = SecretKeySpec(key, ALGORITHM)
    val cipher = Cipher.getInstance(TRANSFORMATION)
    cipher.init(Cipher.DECRYPT_MODE, secretKey)
    // NoPadding means the decoded bytes must fill whole 16-byte AES blocks, or doFinal throws
    // IllegalBlockSizeException.
    val encryptedSecret = Base64.decode(encrypted.toByteArray(), Base64.DEFAULT)
    val decryptedSecret = cipher.doFinal(encryptedSecret)

    try {
      return JSONObject(String(decryptedSecret)).getString(TARGET_FIELD)
    } catch (e: JSONException) {
      // A plaintext that is not JSON, or that lacks the "secret" field, comes out as an unchecked
      // RuntimeException.
      throw RuntimeException(e)
    }

  }
}
