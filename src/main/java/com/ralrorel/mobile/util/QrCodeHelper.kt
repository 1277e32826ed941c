/*
 * Turns a scanned barcode's text into a QrCode model. parseResult recovers raw bytes from the
 * text. Block splits those bytes into typed blocks, each with a header. parseBlocks needs exactly
 * one JSON block, optionally adds certificate and fingerprint fields, and parseQrCode maps the
 * merged JSON through Gson. JSON and certificate payloads pass through decompress first.
 */
package com.ralrorel.mobile.util

import android.util.Base64
import com.google.gson.Gson
import logging.Logger2
import app.model.QrCode
import com.journeyapps.barcodescanner.BarcodeResult
import org.json.JSONException
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Arrays
import java.util.zip.DataFormatException
import java.util.zip.Inflater

class QrCodeHelper {

    class QrCodeHelperException : Exception {
        constructor(detailMessage: String) : super(detailMessage)
    }

    /**
     * Rejects null up front; otherwise Gson maps the JSON text onto QrCode's fields, and the
     * result is logged before returning.
     */
    fun parseQrCode(jsonString: String?): QrCode {
        if (jsonString == null) {
            throw IllegalArgumentException("jsonString is null")
        }
        val gson = Gson()
        val rv = gson.fromJson(jsonString, QrCode::class.java)
        Logger2.e("QrCode: $rv")
        return rv
    }

    /**
     * parseBlocks builds a merged JSONObject, which is turned back into text so parseQrCode can
     * map it through Gson.
     */
    @Throws(QrCodeHelperException::class, JSONException::class)
    fun parseResult(result: BarcodeResult): QrCode {
        return parseQrCode(parseBlocks(result).toString())
    }

    /**
     * A block of the scanned payload. Header: magic byte, block type (low nibble) and
     * format (high nibble), then the data size as a little-endian short.
     */
    class Block(data: ByteArray, position: Int) {
        val type: BlockType
        val format: Format2
        val data: ByteArray

        /**
         * Length of the whole block in the stream, payload plus the 4-byte header; parseBlocks
         * advances its offset by this.
         */
        val totalSize: Int
            get() = data.size + MIN_BLOCK_SIZE

        init {
            val dataPosition = position + MIN_BLOCK_SIZE
            // The header must fit: with a 10-byte array and position 7, dataPosition is 11 and
            // this throws before any header byte is read.
            if (dataPosition > data.size) {
                throw QrCodeHelperException("Index out of bounds. position: $position, length: ${data.size}")
            }
            if (data[position] != MAGIC_CODE) {
                throw QrCodeHelperException("Missing MAGIC code")
            }
            // Masking with 0xFF avoids sign extension; for 0x12 the type index is 2
            // (TYPE_FINGERPRINT) and the format index is 1 (FORMAT_ZIP).
            val typeFormatByte = data[position + 1].toInt() and 0xFF
            val typeIndex = typeFormatByte and 0x0F
            val formatIndex = typeFormatByte shr 4
            val blockTypes = BlockType.values()
            val formats = Format2.values()
            if (typeIndex >= blockTypes.size) {
                throw QrCodeHelperException("Unknown block type: $typeIndex")
            }
            if (formatIndex >= formats.size) {
                throw QrCodeHelperException("Unknown block format: $formatIndex")
            }
            type = blockTypes[typeIndex]
            format = formats[formatIndex]
            // Size bytes 0x05, 0x01 give 0x0105 = 261; a high byte of 0x80 or more gives a
            // negative short, which the next check rejects.
            val size = readLittleEndianShort(
                data[position + 2],
                data[position + 3]
            ).toInt()
            // The payload must lie wholly inside the array, so copyOfRange below never pads with
            // zeros.
            if (size < 0 || size > data.size - dataPosition) {
                throw QrCodeHelperException("Invalid block size: $size, position: $position, length: ${data.size}")
            }
            // Here data is the constructor parameter, while this.data is the property that holds
            // only the copied payload.
            this.data = Arrays.copyOfRange(data, dataPosition, dataPosition + size)
        }

        private fun readLittleEndianShort(first: Byte, second: Byte): Short {
            val bb = ByteBuffer.allocate(2)
            bb.order(ByteOrder.LITTLE_ENDIAN)
            bb.put(first).put(second)
            return bb.getShort(0)
        }

        enum class BlockType {
            TYPE_JSON,
            TYPE_CERT,
            TYPE_FINGERPRINT
        }

        enum class Format2 {
            FORMAT_PLAIN,
            FORMAT_ZIP
        }
    }

    companion object Fun {

        private const val MAGIC_CODE = 0x1A.toByte()

        /**
         * Header length: magic byte, type/format byte and two size bytes, so a block with an empty
         * payload takes exactly 4 bytes.
         */
        private const val MIN_BLOCK_SIZE = 4

        private fun toBase64(block: QrCodeHelper.Block): String {
            return Base64.encodeToString(block.data, Base64.NO_WRAP)
        }

        private fun parseBlocks(result: BarcodeResult): JSONObject {
            // ISO-8859-1 maps each character from 0 to 255 onto one byte, which recovers the raw
            // bytes carried in the barcode text.
            val bytes = result.text.toByteArray(charset("ISO-8859-1"))
            val blocks: HashMap<Block.BlockType, Block> = HashMap()
            var offset = 0
            // Blocks are read back to back; fewer than 4 trailing bytes make the next Block
            // constructor throw, so the stream must end exactly on a block boundary.
            while (offset < bytes.size) {
                val block = Block(bytes, offset)
                offset += block.totalSize

                // HashMap.put returns the previous entry, so a non-null value means a second block
                // of the same type.
                if (blocks.put(block.type, block) != null) {
                    throw QrCodeHelperException("Duplicate block. Type: ${block.type}")
                }
            }

            val jsonBlock = blocks[Block.BlockType.TYPE_JSON]
                ?: throw QrCodeHelperException("Missing JSON block")
            val rv = JSONObject(toJsonString(jsonBlock))

            val certBlock = blocks[Block.BlockType.TYPE_CERT]
            if (certBlock != null) {
                rv.put("certificate", toPemCertificate(certBlock))
            }

            val fingerprintBlock = blocks[Block.BlockType.TYPE_FINGERPRINT]
            if (fingerprintBlock != null) {
                // Fingerprint bytes are Base64-encoded as stored and never pass through
                // decompress.
                rv.put("fingerprint", toBase64(fingerprintBlock))
            }
            return rv
        }

        private fun toPemCertificate(cert: Block): String {
            return "-----BEGIN CERTIFICATE-----" +
                    Base64.encodeToString(decompress(cert), Base64.NO_WRAP) +
                    "-----END CERTIFICATE-----"
        }

        /**
         * Only FORMAT_ZIP payloads are inflated with raw deflate (nowrap). Plain payloads come
         * back as stored. So do zipped payloads whose inflation throws, after the stack trace is
         * printed.
         */
        private fun decompress(byteBlock: QrCodeHelper.Block): ByteArray {
            if (byteBlock.format == QrCodeHelper.Block.Format2.FORMAT_ZIP) {
                val inflater = Inflater(true)
                try {
                    inflater.setInput(byteBlock.data)
                    ByteArrayOutputStream().use { outputStream ->
                        val buffer = ByteArray(1024)
                        while (!inflater.finished()) {
                            val count = inflater.inflate(buffer)
                            // Zero output while the inflater wants more input or a dictionary
                            // means the stream is truncated; without this check the loop would
                            // never end.
                            if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                                throw DataFormatException("Incomplete compressed data")
                            }
                            outputStream.write(buffer, 0, count)
                        }
                        return outputStream.toByteArray()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    // Releases the inflater's native memory on every path, including the early
                    // return.
                    inflater.end()
                }
            }

            return byteBlock.data
        }

        private fun toJsonString(json: QrCodeHelper.Block): String {
            return String(decompress(json), Charsets.UTF_8)
        }
    }
}
