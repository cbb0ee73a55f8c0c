/*
 * Rebuilds one model file in the app cache from twelve asset pieces. prepareModel copies assets
 * part0 to part10 into the cache, AES-decrypts the encrypted epart11 asset into part11, and passes
 * all twelve in that order to mergeParts, which concatenates them byte for byte, so list order is
 * byte order.
 */
package app.imaging

import android.content.Context
import android.util.Log
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.RandomAccessFile
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.spec.SecretKeySpec

object ModelLoader {

    /**
     * Returns null only if merging throws; errors while copying or decrypting reach the caller.
     * Cache files with the same names are overwritten.
     */
    fun prepareModel(activity: Context): File? {
        val filesToMerge = arrayListOf<File>()
        for (i in 1..12) {
            // The last pass handles the single encrypted piece, so it is appended after part10.
            if (i == 12) {
                val input = "epart11.tflite"
                val inputFile1 = File(
                    activity.cacheDir, input
                )

                FileOutputStream(inputFile1).use { outputStream ->

                    val inputStream: InputStream = activity.assets.open(input)
                    inputStream.use { it.copyTo(outputStream) }
                }

                Log.v("decrypt", "decrypt Started")
                val op = File(activity.cacheDir, "part11.tflite")
                val ip = inputFile1.inputStream()
                val oos = op.outputStream()
                val key = "AES_KEY_16_BYTES"
                val specKey = SecretKeySpec(key.toByteArray(), "AES")
                // Only the algorithm name is given, so the provider's default AES mode and padding
                // apply; the key is the bytes of a fixed string.
                val c = Cipher.getInstance("AES")
                c.init(Cipher.DECRYPT_MODE, specKey)

                val inputStream = CipherInputStream(ip, c)
                var b: Int
                // Copies 8 decrypted bytes at a time until read returns -1, writing only the b
                // bytes each read actually delivered.
                val d = ByteArray(8)
                b = inputStream.read(d)
                while (b != -1) {
                    oos.write(d, 0, b)
                    b = inputStream.read(d)
                }
                oos.flush()
                oos.close()

                inputStream.close()
                Log.v("decrypt", "decrypt Completed ${op.path}")

                filesToMerge.add(op)
            } else {
                // i from 1 to 11 maps to part0 to part10, used as both the asset and the cache
                // name.
                val file = "part${i - 1}.tflite"
                val outputFile = File(activity.cacheDir, file)

                FileOutputStream(outputFile).use { outputStream ->

                    val inputStream: InputStream = activity.assets.open(file)
                    inputStream.use { it.copyTo(outputStream) }
                }

                filesToMerge.add(File(outputFile.path))
            }
        }
        try {
            return mergeParts(activity, filesToMerge)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Overwrites any earlier merged file; each part is read in 8192-byte chunks then a remainder,
     * e.g. 20,000 bytes gives 2 chunks and 3,616 bytes.
     */
    fun mergeParts(activity: Context, files: ArrayList<File>): File {
        val outputFile = File(activity.cacheDir, "efficientdet-lite2_1.0.5.tflite")
        val mergedStream = BufferedOutputStream(FileOutputStream(outputFile))
        files.forEach { file ->
            val fileInputStream = RandomAccessFile(file, "r")
            val fileSize = fileInputStream.length()
            val chunkSize = 8192L
            val chunkCount = fileSize / chunkSize
            val remainder = fileSize % chunkSize
            var chunkIndex = 0L
            while (chunkIndex < chunkCount) {
                chunkIndex++
                val buffer = ByteArray(chunkSize.toInt())
                val bytesRead = fileInputStream.read(buffer)
                if (bytesRead != -1) {
                    mergedStream.write(buffer)
                }
            }
            if (remainder > 0) {
                val buffer = ByteArray(remainder.toInt())
                val bytesRead = fileInputStream.read(buffer)
                if (bytesRead != -1) {
                    mergedStream.write(buffer)
                }
            }
            fileInputStream.close()
        }
        mergedStream.close()
        Log.v("decrypt", "Completed")
        return outputFile
    }
}
