package dev.rallavia.midi

import android.content.Context
import android.media.midi.IMidiDeviceListener
import android.media.midi.IMidiDeviceOpenCallback
import android.media.midi.IMidiDeviceServer
import android.media.midi.IMidiManager
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiDeviceStatus
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.IInterface
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stands in for the Android MIDI service and one virtual MIDI device plugged into it: this host has neither.
 * [install] registers the service the way the system does, in the host's ServiceManager (Robolectric's), so
 * `getSystemService(MidiManager::class.java)` returns the framework's own MidiManager over it and MidiDevice,
 * MidiInputPort and MidiOutputPort run their own code. Each port is a named pipe carrying the framework's packets
 * (`[1][message][timestamp: 8 bytes]`), where a phone uses a socket. What the app sends to the device is kept in
 * [received]; [sendIn] plays a message from the device into the app.
 */
object VirtualMidiDevice {
    const val NAME = "RallaVia Virtual MIDI"

    val info = MidiDeviceInfo(
        MidiDeviceInfo.TYPE_VIRTUAL, 1, 1, 1, arrayOf("Entrada"), arrayOf("Salida"),
        Bundle().apply {
            putString(MidiDeviceInfo.PROPERTY_NAME, NAME)
            putString(MidiDeviceInfo.PROPERTY_MANUFACTURER, "RallaVia")
        },
        false, MidiDeviceInfo.PROTOCOL_UNKNOWN,
    )

    private val received = CopyOnWriteArrayList<ByteArray>()
    private val outputs = CopyOnWriteArrayList<Pair<FileOutputStream, FileInputStream>>()
    private val ports = HashMap<IBinder, java.io.Closeable>()
    private val pipeDir: File by lazy { Files.createTempDirectory("rallavia-midi").toFile().apply { deleteOnExit() } }
    private var pipeCount = 0

    /** Registers the MIDI service; Robolectric's ServiceManager is reached by name, as it is the host's part. */
    fun install() {
        Class.forName("org.robolectric.shadows.ShadowServiceManager")
            .getMethod("addBinderService", String::class.java, Class::class.java, IInterface::class.java)
            .invoke(null, Context.MIDI_SERVICE, IMidiManager::class.java, service)
    }

    /** Messages the device received from the app, oldest first. */
    fun received(): List<ByteArray> = received.toList()

    fun clearReceived() = received.clear()

    /** Sends [message] from the device's output port to every app that opened it. */
    fun sendIn(message: ByteArray) {
        val packet = byteArrayOf(1) + message + ByteArray(8).also { ts ->
            var t = System.nanoTime()
            for (i in 0 until 8) { ts[i] = t.toByte(); t = t shr 8 }
        }
        for (output in outputs) {
            val (writer, appEnd) = output
            // The framework reads one packet per read(), so the previous one must be taken first. A
            // closed app end means the app closed the port (under Robolectric its close() fails before
            // it reaches closePort()).
            val taken = runCatching {
                val deadline = System.nanoTime() + 2_000_000_000L
                while (appEnd.available() > 0 && System.nanoTime() < deadline) Thread.sleep(1)
            }
            if (taken.isFailure) {
                outputs -= output
                runCatching { writer.close() }
            } else {
                runCatching { writer.write(packet) }
            }
        }
    }

    private val server = object : IMidiDeviceServer.Stub() {
        override fun openInputPort(token: IBinder, portNumber: Int): FileDescriptor {
            val (fifo, keep) = newPipe()
            val deviceEnd = FileInputStream(fifo)
            val appEnd = FileOutputStream(fifo)
            keep.close()
            synchronized(ports) { ports[token] = deviceEnd }
            Thread({ readPackets(deviceEnd) }, "VirtualMidi-In").apply { isDaemon = true }.start()
            return appEnd.fd
        }

        override fun openOutputPort(token: IBinder, portNumber: Int): FileDescriptor {
            val (fifo, keep) = newPipe()
            val appEnd = FileInputStream(fifo)
            val deviceEnd = FileOutputStream(fifo)
            keep.close()
            val output = deviceEnd to appEnd
            outputs += output
            // The app's end closes first: under Robolectric the framework's own close of it fails half-way (it
            // reaches into java.io.FileDescriptor); then closing the device's end ends the app's reader thread.
            synchronized(ports) {
                ports[token] = java.io.Closeable {
                    outputs -= output
                    runCatching { appEnd.close() }
                    deviceEnd.close()
                }
            }
            return appEnd.fd
        }

        override fun closePort(token: IBinder) {
            synchronized(ports) { ports.remove(token) }?.let { runCatching { it.close() } }
        }

        override fun closeDevice() = Unit
        override fun connectPorts(token: IBinder, fd: FileDescriptor, outputPortNumber: Int): Int =
            throw UnsupportedOperationException("connectPorts")
        override fun getDeviceInfo(): MidiDeviceInfo = info
        override fun setDeviceInfo(deviceInfo: MidiDeviceInfo) = Unit
    }

    private val service = object : IMidiManager.Stub() {
        override fun getDevices(): Array<MidiDeviceInfo> = arrayOf(info)
        override fun getDevicesForTransport(transport: Int): Array<MidiDeviceInfo> = arrayOf(info)
        override fun registerListener(token: IBinder, listener: IMidiDeviceListener) = Unit
        override fun unregisterListener(token: IBinder, listener: IMidiDeviceListener) = Unit
        override fun openDevice(token: IBinder, device: MidiDeviceInfo, callback: IMidiDeviceOpenCallback) =
            callback.onDeviceOpened(if (device.id == info.id) server else null, Binder())
        override fun openBluetoothDevice(token: IBinder, device: android.bluetooth.BluetoothDevice, callback: IMidiDeviceOpenCallback) =
            callback.onDeviceOpened(null, null)
        override fun closeDevice(clientToken: IBinder, deviceToken: IBinder) = Unit
        override fun registerDeviceServer(server: IMidiDeviceServer, numInputPorts: Int, numOutputPorts: Int, inputPortNames: Array<String>, outputPortNames: Array<String>, properties: Bundle, type: Int, defaultProtocol: Int): MidiDeviceInfo =
            throw UnsupportedOperationException("registerDeviceServer")
        override fun unregisterDeviceServer(server: IMidiDeviceServer) = Unit
        override fun getServiceDeviceInfo(packageName: String, className: String): MidiDeviceInfo? = null
        override fun getDeviceStatus(deviceInfo: MidiDeviceInfo): MidiDeviceStatus = MidiDeviceStatus(deviceInfo)
        override fun setDeviceStatus(server: IMidiDeviceServer, status: MidiDeviceStatus) = Unit
        override fun updateTotalBytes(server: IMidiDeviceServer, inputBytes: Int, outputBytes: Int) = Unit
    }

    /** A named pipe, held open read-write while both ends open so that neither open() blocks. */
    @Synchronized
    private fun newPipe(): Pair<File, RandomAccessFile> {
        val fifo = File(pipeDir, "port-${pipeCount++}").apply { deleteOnExit() }
        check(ProcessBuilder("mkfifo", fifo.path).start().waitFor() == 0) { "mkfifo failed" }
        return fifo to RandomAccessFile(fifo, "rw")
    }

    /** A pipe may join packets; each holds one message, as the framework's send() gives them, so lengths follow the status byte. */
    private fun readPackets(input: FileInputStream) {
        val pending = ByteArrayOutputStream()
        val buffer = ByteArray(1024)
        while (true) {
            val count = runCatching { input.read(buffer) }.getOrDefault(-1)
            if (count < 0) break
            pending.write(buffer, 0, count)
            var bytes = pending.toByteArray()
            while (bytes.isNotEmpty()) {
                val length = if (bytes[0].toInt() == 2) 0 else if (bytes.size < 2) break else messageLength(bytes, 1)
                val size = if (length == 0) 1 else 1 + length + 8
                if (length < 0 || bytes.size < size) break
                if (size > 1) received += bytes.copyOfRange(1, size - 8)
                bytes = bytes.copyOfRange(size, bytes.size)
            }
            pending.reset()
            pending.write(bytes)
        }
        runCatching { input.close() }
    }

    private fun messageLength(bytes: ByteArray, start: Int): Int {
        val status = bytes[start].toInt() and 0xFF
        return when {
            status == 0xF0 -> (start until bytes.size).firstOrNull { bytes[it] == 0xF7.toByte() }?.let { it - start + 1 } ?: -1
            status >= 0xF4 -> 1
            status == 0xF2 || status < 0xC0 || status >= 0xE0 && status < 0xF0 -> 3
            else -> 2
        }
    }
}
