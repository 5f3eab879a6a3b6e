/*
 * Records microphone audio as 16 kHz mono 16-bit PCM on a background thread and saves it as a WAV
 * file under the app cache. startRecording sets up an AudioRecord, picks the file and starts a
 * thread that keeps every chunk in memory while the volatile isRecording flag stays true. The WAV
 * header is written only after that loop ends, because its size fields need the final byte count.
 * stopRecording clears the flag, stops the recorder, waits for the thread, releases the recorder
 * and returns the path only if the file holds audio. clearOldRecordings deletes recordings older
 * than an age limit.
 */
package com.melravel.lms.chat

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

class CallRecorder(private val context: Context) {
    private var audioRecord: AudioRecord? = null
    private var recordingThread: Thread? = null
    /**
     * Volatile so the recording thread sees stopRecording clear it and leaves its read loop.
     */
    @Volatile private var isRecording: Boolean = false
    private var outputFile: File? = null
    private val main = Handler(Looper.getMainLooper())

    companion object {
        private const val TAG = "CallRecorder"
        private const val SAMPLE_RATE = 16000
        private const val CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO
        private const val AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT
    }

    fun getRecordingDir(): File {
        val dir = File(context.cacheDir, "call-recordings")
        dir.mkdirs()
        return dir
    }

    /**
     * Returns the current path if already recording, or null if the recorder cannot be set up;
     * otherwise returns the new file's path, though the file is written only after stopRecording
     * ends the thread.
     */
    fun startRecording(callId: Int): String? {
        if (isRecording) {
            DebugLogger.w(TAG, "startRecording: already recording")
            return outputFile?.absolutePath
        }

        val bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT)
        // getMinBufferSize reports failure as a negative code.
        if (bufferSize < 0) {
            DebugLogger.e(TAG, "startRecording: getMinBufferSize failed: $bufferSize")
            return null
        }

        val record: AudioRecord
        try {
            // Uses twice the minimum buffer size, and the thread reads in chunks of that same
            // size.
            record = AudioRecord(
                MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE,
                CHANNEL_CONFIG,
                AUDIO_FORMAT,
                bufferSize * 2
            )
        } catch (e: Exception) {
            DebugLogger.e(TAG, "startRecording: AudioRecord creation failed", e)
            return null
        }

        // The record is released here because it was never stored in audioRecord, so stopRecording
        // would not free it.
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            DebugLogger.e(TAG, "startRecording: AudioRecord not initialized")
            record.release()
            return null
        }

        val dir = getRecordingDir()
        // The timestamp keeps names distinct when the same callId is recorded more than once.
        val file = File(dir, "call-${callId}-${System.currentTimeMillis()}.wav")
        this.outputFile = file

        audioRecord = record
        // Set before the thread starts so its loop does not exit at once.
        isRecording = true

        recordingThread = Thread({
            writeWavToFile(record, file, bufferSize * 2)
        }, "CallRecorderThread").also { it.start() }

        DebugLogger.i(TAG, "startRecording: ${file.absolutePath}")
        return file.absolutePath
    }

    private fun writeWavToFile(record: AudioRecord, file: File, bufferSize: Int) {
        // All audio stays in memory until stop: 16000 samples per second at 2 bytes each is 32000
        // bytes per second, about 115 MB per hour.
        val data = mutableListOf<ByteArray>()
        val buffer = ByteArray(bufferSize)
        var totalBytes = 0

        record.startRecording()

        while (isRecording) {
            val bytesRead = record.read(buffer, 0, buffer.size)
            if (bytesRead > 0) {
                // Copied because buffer is reused by the next read.
                val chunk = ByteArray(bytesRead)
                System.arraycopy(buffer, 0, chunk, 0, bytesRead)
                data.add(chunk)
                totalBytes += bytesRead
            }
        }

        // The file is created only here, so if writing fails it may not exist and stopRecording
        // returns null.
        try {
            FileOutputStream(file).use { fos ->
                // Write WAV header
                writeWavHeader(fos, totalBytes)
                // Write PCM data
                for (chunk in data) {
                    fos.write(chunk)
                }
            }
            DebugLogger.i(TAG, "writeWavToFile: saved $totalBytes bytes to ${file.absolutePath}")
        } catch (e: IOException) {
            DebugLogger.e(TAG, "writeWavToFile: failed", e)
        }
    }

    private fun writeWavHeader(out: FileOutputStream, dataSize: Int) {
        val header = ByteBuffer.allocate(44)
        header.order(ByteOrder.LITTLE_ENDIAN)

        // RIFF chunk
        header.put("RIFF".toByteArray(Charsets.UTF_8))
        // Counts every byte after the first 8, meaning the 36 remaining header bytes plus the
        // data; 32000 data bytes give 32036.
        header.putInt(36 + dataSize) // file size - 8
        header.put("WAVE".toByteArray(Charsets.UTF_8))
        // fmt sub-chunk
        header.put("fmt ".toByteArray(Charsets.UTF_8))
        header.putInt(16) // subchunk size
        header.putShort(1) // PCM format
        header.putShort(1) // mono
        header.putInt(SAMPLE_RATE)
        // Sample rate times the 2-byte block align, which is 32000.
        header.putInt(SAMPLE_RATE * 2) // byte rate
        header.putShort(2) // block align
        header.putShort(16) // bits per sample
        // data sub-chunk
        header.put("data".toByteArray(Charsets.UTF_8))
        header.putInt(dataSize)

        out.write(header.array())
    }

    fun stopRecording(): String? {
        if (!isRecording) {
            DebugLogger.w(TAG, "stopRecording: not recording")
            return outputFile?.absolutePath
        }

        // Clearing the flag first lets the thread leave its loop once stop() ends the pending
        // read.
        isRecording = false

        try {
            audioRecord?.stop()
        } catch (e: Exception) {
            DebugLogger.w(TAG, "stopRecording: audioRecord.stop failed: ${e.message}")
        }

        try {
            // Waits at most 2 seconds for the thread to finish writing before the size check
            // below.
            recordingThread?.join(2000)
        } catch (e: Exception) {
            DebugLogger.w(TAG, "stopRecording: join failed: ${e.message}")
        }

        try {
            audioRecord?.release()
        } catch (e: Exception) {
            DebugLogger.w(TAG, "stopRecording: audioRecord.release failed: ${e.message}")
        }

        audioRecord = null
        recordingThread = null
        val filePath = outputFile?.absolutePath
        outputFile = null

        DebugLogger.i(TAG, "stopRecording: $filePath")
        // A file holding only the 44-byte header has no audio
        return filePath?.let {
            val f = File(it)
            if (f.exists() && f.length() > 44) it else null
        }
    }

    /**
     * The default is 7 days, 604800000 ms; any file whose last-modified time is before now minus
     * maxAgeMs is deleted, and nothing happens if the directory cannot be listed.
     */
    fun clearOldRecordings(maxAgeMs: Long = 7 * 24 * 60 * 60 * 1000L) {
        try {
            val dir = getRecordingDir()
            val cutoff = System.currentTimeMillis() - maxAgeMs
            val files = dir.listFiles() ?: return
            for (file in files) {
                if (file.lastModified() < cutoff) {
                    try {
                        file.delete()
                    } catch (_: Exception) {}
                }
            }
        } catch (e: Exception) {
            DebugLogger.w(TAG, "clearOldRecordings failed: ${e.message}")
        }
    }
}
