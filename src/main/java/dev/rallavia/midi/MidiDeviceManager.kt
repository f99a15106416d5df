/*
 * Lists MIDI devices through Android's MidiManager and keeps one receive connection and one send
 * connection, each reported in its own state flow. refresh fills devices and registers a callback
 * that refreshes again on plug-in and unplug, and drops any connection whose device vanished.
 * connectInput and connectOutput open the device asynchronously on the main looper. An attempt
 * counter lets the latest connect or disconnect win over an open that lands late. Incoming bytes
 * pass through MidiParser into the monitor state and the events flow. send writes under a lock
 * that disconnectOutput also takes before it closes the port.
 */
package dev.rallavia.midi

import android.content.Context
import android.media.midi.MidiDevice
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiInputPort
import android.media.midi.MidiManager
import android.media.midi.MidiOutputPort
import android.media.midi.MidiReceiver
import android.os.Handler
import android.os.Looper
import dev.rallavia.debug.RallaViaDebugLog
import java.io.Closeable
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The MIDI devices over android.media.midi: one receive port (what the device plays to the app:
 * [monitor], [events]) and one send port (what the app plays to the device: [send]). Android names
 * the ports from the device's side, so the receive port is the device's MidiOutputPort.
 */
class MidiDeviceManager(private val context: Context) : Closeable {
    /**
     * Device callbacks and openDevice results arrive on the main thread through this handler.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Null until the MIDI system service is obtained; each refresh tries again while it is null.
     */
    private var midi: MidiManager? = null

    /**
     * Sorted by transport first, then by name (see refresh).
     */
    private val _devices = MutableStateFlow<List<MidiDeviceDescriptor>>(emptyList())
    val devices: StateFlow<List<MidiDeviceDescriptor>> = _devices.asStateFlow()
    private val _monitor = MutableStateFlow(MidiMonitorState())
    val monitor: StateFlow<MidiMonitorState> = _monitor.asStateFlow()
    private val _send = MutableStateFlow(MidiSendState())
    val send: StateFlow<MidiSendState> = _send.asStateFlow()

    /** Emitted on the port's reader thread for collectors on Main, so a burst is buffered and the oldest dropped. */
    private val _events = MutableSharedFlow<MidiInboundEvent>(extraBufferCapacity = 256, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val events: SharedFlow<MidiInboundEvent> = _events.asSharedFlow()

    /**
     * The receive device, port and receiver are set together inside the openDevice callback while
     * holding this object's monitor, and cleared together by disconnectInput.
     */
    private var receiveDevice: MidiDevice? = null
    private var receivePort: MidiOutputPort? = null
    private var receiver: MidiReceiver? = null
    private var sendDevice: MidiDevice? = null
    /**
     * Volatile because send reads it without this object's monitor, from whichever thread calls
     * send.
     */
    @Volatile private var sendPort: MidiInputPort? = null
    /**
     * Orders port writes against the port's close in disconnectOutput, so a write never runs while
     * the port is being closed.
     */
    private val sendLock = ReentrantLock()

    /** Bumped by every connect and disconnect, so an open that lands after them is closed unused. */
    private var receiveAttempt = 0
    private var sendAttempt = 0

    private val callback = object : MidiManager.DeviceCallback() {
        override fun onDeviceAdded(device: MidiDeviceInfo) = refresh()

        // Compares the removed id with the id stored in each state. Ids are only valid for the
        // current plug-in.
        override fun onDeviceRemoved(device: MidiDeviceInfo) {
            refresh()
            // An unplugged device takes its ports with it.
            if (_monitor.value.androidDeviceId == device.id) disconnectInput()
            if (_send.value.androidDeviceId == device.id) disconnectOutput()
        }
    }

    init {
        // callback is declared above this block, so it already exists when refresh registers it.
        refresh()
    }

    /** Lists the devices. The MIDI service is looked up until one answers: a platform may offer none. */
    @Synchronized
    fun refresh() {
        // On the first success the manager is cached and the callback is registered once. While no
        // service is found, refresh returns without touching devices.
        val manager = midi ?: runCatching { context.getSystemService(MidiManager::class.java) }.getOrNull()?.also {
            midi = it
            it.registerDeviceCallback(callback, handler)
        } ?: return
        // The enum order of MidiTransport sets the grouping; the name sets the order within each
        // group.
        @Suppress("DEPRECATION")
        _devices.value = manager.devices.map(::describe).sortedWith(compareBy({ it.transport.ordinal }, { it.name }))
    }

    /** Listens to [portNumber] of [device]; the receive port open before is closed first. */
    @Synchronized
    fun connectInput(device: MidiDeviceDescriptor, portNumber: Int) {
        // Disconnecting first bumps receiveAttempt, so any open still in flight from an earlier
        // call is thrown away when it lands.
        disconnectInput()
        // Captured after the bump. The callback compares it with the field to know whether it is
        // still the latest request.
        val attempt = receiveAttempt
        // With no MIDI service, or with a device id that is no longer listed, nothing more happens
        // and the monitor stays DISCONNECTED.
        val (manager, info) = find(device) ?: return
        // OPENING is published before the asynchronous open. info.id is stored here so
        // onDeviceRemoved can match it.
        _monitor.value = MidiMonitorState(MidiConnectionState.OPENING, device.stableKey, device.name, info.id, portNumber)
        manager.openDevice(info, { opened ->
            synchronized(this) {
                // A superseded attempt also gets null here, so its device is closed below without
                // showing an error. openOutputPort is the device's output, the port the app
                // listens to.
                val port = opened?.takeIf { attempt == receiveAttempt }?.openOutputPort(portNumber)
                if (port == null) {
                    runCatching { opened?.close() }
                    // Only the current attempt reports the failure; a stale attempt closes
                    // quietly.
                    if (attempt == receiveAttempt) failReceive("No se pudo abrir el puerto $portNumber de ${device.name}.")
                    return@openDevice
                }
                // Each connection gets its own parser, so running status never carries over from
                // another port.
                val parser = MidiParser { event -> onMessage(device.stableKey, portNumber, event) }
                val listener = object : MidiReceiver() {
                    override fun onSend(msg: ByteArray, offset: Int, count: Int, timestamp: Long) =
                        parser.feed(msg, offset, count, timestamp)
                }
                // The port is connected and the fields published inside the same monitor that
                // disconnectInput takes, so a disconnect sees either none of them or all of them.
                port.connect(listener)
                receiveDevice = opened
                receivePort = port
                receiver = listener
                // update, not assignment, keeps the counts from messages that may have arrived
                // since connect.
                _monitor.update { it.copy(connectionState = MidiConnectionState.CONNECTED) }
                RallaViaDebugLog.state("MIDI", "RECEIVE_CONNECTED device=${device.name} port=$portNumber")
            }
        }, handler)
    }

    /** Opens [portNumber] of [device] for [send]; the send port open before is closed first. */
    @Synchronized
    fun connectOutput(device: MidiDeviceDescriptor, portNumber: Int) {
        // The same attempt guard as in connectInput, applied to the send side.
        disconnectOutput()
        val attempt = sendAttempt
        val (manager, info) = find(device) ?: return
        _send.value = MidiSendState(MidiConnectionState.OPENING, device.stableKey, device.name, info.id, portNumber)
        manager.openDevice(info, { opened ->
            synchronized(this) {
                // openInputPort is the device's input, the port the app writes to.
                val port = opened?.takeIf { attempt == sendAttempt }?.openInputPort(portNumber)
                if (port == null) {
                    runCatching { opened?.close() }
                    if (attempt == sendAttempt) {
                        _send.update { it.copy(connectionState = MidiConnectionState.ERROR, error = "No se pudo abrir el puerto $portNumber de ${device.name}.") }
                    }
                    return@openDevice
                }
                // send needs only sendPort, which it reads as a volatile field.
                sendDevice = opened
                sendPort = port
                _send.update { it.copy(connectionState = MidiConnectionState.CONNECTED) }
                RallaViaDebugLog.state("MIDI", "SEND_CONNECTED device=${device.name} port=$portNumber")
            }
        }, handler)
    }

    @Synchronized
    fun disconnectInput() {
        // Bumping the counter first invalidates any open still pending, even when nothing is
        // connected yet.
        receiveAttempt++
        val port = receivePort
        // The listener is detached before the port is closed.
        receiver?.let { listener -> runCatching { port?.disconnect(listener) } }
        // A port's close may throw; the device is closed regardless.
        runCatching { port?.close() }
        runCatching { receiveDevice?.close() }
        receivePort = null
        receiver = null
        receiveDevice = null
        // A fresh state drops the counts and the last message of the old connection.
        _monitor.value = MidiMonitorState()
    }

    @Synchronized
    fun disconnectOutput() {
        sendAttempt++
        val port = sendPort
        // Cleared before the lock is taken, so a send that starts now returns false at once
        // instead of waiting for a port that is about to close.
        sendPort = null
        sendLock.lock()
        try {
            // Closed under sendLock, so the close waits for any write already in progress.
            runCatching { port?.close() }
        } finally {
            sendLock.unlock()
        }
        // The device is closed outside the lock, because writes only touch the port.
        runCatching { sendDevice?.close() }
        sendDevice = null
        _send.value = MidiSendState()
    }

    /**
     * Writes one message to the send port; false when nothing is connected or the write fails.
     * Busy means another send still holds the port: with [dropWhenBusy] the message is given up
     * after a short wait instead of queueing behind it.
     */
    fun send(bytes: ByteArray, dropWhenBusy: Boolean = true): Boolean {
        // A quick exit without taking the lock; the port is read again under the lock below.
        if (sendPort == null) return false
        // With dropWhenBusy the wait lasts at most BUSY_WAIT_MS, 5 ms. Otherwise the caller blocks
        // until the lock is free.
        val locked = if (dropWhenBusy) sendLock.tryLock(BUSY_WAIT_MS, TimeUnit.MILLISECONDS) else true.also { sendLock.lock() }
        if (!locked) return false
        try {
            // Read again under the lock, because a disconnect may have cleared it since the check
            // above.
            val port = sendPort ?: return false
            port.send(bytes, 0, bytes.size)
            _send.update { it.copy(sentMessages = it.sentMessages + 1) }
            return true
        } catch (e: IOException) {
            // An IOException marks the send side ERROR but leaves the port in place. Any other
            // exception leaves this method after the lock is released in finally.
            _send.update { it.copy(connectionState = MidiConnectionState.ERROR, error = e.message ?: e.javaClass.simpleName) }
            return false
        } finally {
            sendLock.unlock()
        }
    }

    /**
     * Closes both connections before unregistering the callback. If the service was never found,
     * midi is null and nothing is unregistered.
     */
    override fun close() {
        disconnectInput()
        disconnectOutput()
        midi?.unregisterDeviceCallback(callback)
    }

    /**
     * Runs on the port's reader thread. tryEmit never suspends; once 256 events are buffered, the
     * oldest one is dropped.
     */
    private fun onMessage(deviceStableKey: String, portNumber: Int, event: MidiMessageEvent) {
        _monitor.update { it.copy(receivedMessages = it.receivedMessages + 1, lastMessage = event) }
        _events.tryEmit(MidiInboundEvent(deviceStableKey, portNumber, event))
    }

    private fun failReceive(message: String) {
        _monitor.update { it.copy(connectionState = MidiConnectionState.ERROR, error = message) }
        RallaViaDebugLog.warning("MIDI", "RECEIVE_FAILED $message")
    }

    /**
     * Looks the device up again by its current id. A descriptor from before a re-plug no longer
     * matches, which gives null.
     */
    private fun find(device: MidiDeviceDescriptor): Pair<MidiManager, MidiDeviceInfo>? {
        val manager = midi ?: return null
        @Suppress("DEPRECATION")
        val info = manager.devices.firstOrNull { it.id == device.androidDeviceId } ?: return null
        return manager to info
    }

    private fun describe(info: MidiDeviceInfo): MidiDeviceDescriptor {
        val properties = info.properties
        // The name falls back from PROPERTY_NAME to manufacturer and product joined by a space,
        // then to "MIDI <id>". For example, a product "Pad 25" with no name or manufacturer gives
        // "Pad 25".
        val name = properties.getString(MidiDeviceInfo.PROPERTY_NAME)
            ?: listOfNotNull(properties.getString(MidiDeviceInfo.PROPERTY_MANUFACTURER), properties.getString(MidiDeviceInfo.PROPERTY_PRODUCT))
                .joinToString(" ").ifBlank { "MIDI ${info.id}" }
        // Keeps the ports of one direction only; a blank port name becomes null.
        fun ports(type: Int) = info.ports.filter { it.type == type }
            .map { MidiPortDescriptor(it.portNumber, it.name?.takeIf { name -> name.isNotBlank() }) }
        // Android's TYPE_OUTPUT ports carry data out of the device, so they become the receive
        // ports, and TYPE_INPUT ports become the send ports.
        return MidiDeviceDescriptor(
            stableKey = stableKey(info),
            androidDeviceId = info.id,
            name = name,
            transport = when (info.type) {
                MidiDeviceInfo.TYPE_USB -> MidiTransport.USB
                MidiDeviceInfo.TYPE_BLUETOOTH -> MidiTransport.BLUETOOTH
                MidiDeviceInfo.TYPE_VIRTUAL -> MidiTransport.VIRTUAL
                else -> MidiTransport.UNKNOWN
            },
            receivePorts = ports(MidiDeviceInfo.PortInfo.TYPE_OUTPUT),
            sendPorts = ports(MidiDeviceInfo.PortInfo.TYPE_INPUT),
        )
    }

    /** Android gives a device a new id on every plug-in; what the device says about itself stays. */
    private fun stableKey(info: MidiDeviceInfo): String {
        // Joins type, manufacturer, product (or name when there is no product) and serial with
        // "|", writing each missing part as empty. A device that reports only the name "Keys"
        // gives "<type>||Keys|".
        val properties = info.properties
        return listOf(
            info.type.toString(),
            properties.getString(MidiDeviceInfo.PROPERTY_MANUFACTURER),
            properties.getString(MidiDeviceInfo.PROPERTY_PRODUCT) ?: properties.getString(MidiDeviceInfo.PROPERTY_NAME),
            properties.getString(MidiDeviceInfo.PROPERTY_SERIAL_NUMBER),
        ).joinToString("|") { it.orEmpty() }
    }

    private companion object {
        const val BUSY_WAIT_MS = 5L
    }
}

/**
 * Splits the receive port's bytes into messages: running status, real-time bytes that arrive
 * between the bytes of another message, and system exclusive as one OTHER message. Channels are
 * 1-based, as the mappings store them.
 */
private class MidiParser(private val emit: (MidiMessageEvent) -> Unit) {
    /**
     * The last channel or system common status byte. 0 means no status is active, so data bytes
     * are ignored.
     */
    private var status = 0
    /**
     * The first data byte of a two-byte message while the parser waits for the second; -1
     * otherwise.
     */
    private var first = -1
    /**
     * True from 0xF0 until 0xF7 or any other non-real-time status byte; data bytes in between are
     * skipped.
     */
    private var inSysex = false

    fun feed(bytes: ByteArray, offset: Int, count: Int, timestamp: Long) {
        // State lives in the fields, so a message split across two onSend calls is completed by
        // the second call.
        for (index in offset until offset + count) {
            val byte = bytes[index].toInt() and 0xFF
            when {
                // Real-time bytes are emitted at once and leave status, first and inSysex
                // untouched, so they can fall inside another message. For example, 0x90 0x3C 0xF8
                // 0x64 gives CLOCK, then NOTE_ON with 60 and 100.
                byte >= 0xF8 -> emit(MidiMessageEvent(realTimeKind(byte), byte, timestampNanos = timestamp))
                // A sysex start clears running status; its payload is not kept.
                byte == 0xF0 -> {
                    inSysex = true
                    status = 0
                }
                byte == 0xF7 -> {
                    // A whole sysex comes out as one OTHER with status 0xF0, emitted at its end. A
                    // stray 0xF7 emits nothing.
                    if (inSysex) emit(MidiMessageEvent(MidiMessageKind.OTHER, 0xF0, timestampNanos = timestamp))
                    inSysex = false
                }
                // Any other status byte ends an unterminated sysex and starts a new message.
                // Status bytes with no data bytes, such as 0xF6, are emitted at once and leave no
                // running status.
                byte >= 0x80 -> {
                    inSysex = false
                    status = byte
                    first = -1
                    if (dataBytes(byte) == 0) {
                        emit(MidiMessageEvent(MidiMessageKind.OTHER, byte, timestampNanos = timestamp))
                        status = 0
                    }
                }
                // Data bytes with no status to attach to, or inside a sysex, are dropped.
                inSysex || status == 0 -> Unit
                // The first of two data bytes is held until the second arrives.
                dataBytes(status) == 2 && first < 0 -> first = byte
                else -> {
                    val twoBytes = dataBytes(status) == 2
                    // For a one-data-byte message, that byte becomes data1 and data2 is null.
                    // Running status stays, so 0x90 0x3C 0x64 0x3E 0x64 gives two NOTE_ONs.
                    emit(message(status, if (twoBytes) first else byte, if (twoBytes) byte else null, timestamp))
                    first = -1
                    // System common messages have no running status.
                    if (status >= 0xF0) status = 0
                }
            }
        }
    }

    /**
     * Program change, channel pressure, MTC quarter frame (0xF1) and song select (0xF3) take one
     * data byte. Other channel messages and song position (0xF2) take two; every other status
     * takes none.
     */
    private fun dataBytes(status: Int): Int = when {
        status in 0xC0..0xDF || status == 0xF1 || status == 0xF3 -> 1
        status < 0xF0 || status == 0xF2 -> 2
        else -> 0
    }

    /**
     * Only clock, start, continue and stop get a kind of their own; every other real-time byte
     * maps to OTHER.
     */
    private fun realTimeKind(byte: Int): MidiMessageKind = when (byte) {
        0xF8 -> MidiMessageKind.CLOCK
        0xFA -> MidiMessageKind.START
        0xFB -> MidiMessageKind.CONTINUE
        0xFC -> MidiMessageKind.STOP
        else -> MidiMessageKind.OTHER
    }

    private fun message(status: Int, data1: Int, data2: Int?, timestamp: Long): MidiMessageEvent {
        // System common messages keep their full status byte and get no channel.
        if (status >= 0xF0) return MidiMessageEvent(MidiMessageKind.OTHER, status, data1 = data1, data2 = data2, timestampNanos = timestamp)
        val kind = when (status and 0xF0) {
            0x80 -> MidiMessageKind.NOTE_OFF
            0x90 -> MidiMessageKind.NOTE_ON
            0xA0 -> MidiMessageKind.POLY_PRESSURE
            0xB0 -> MidiMessageKind.CONTROL_CHANGE
            0xC0 -> MidiMessageKind.PROGRAM_CHANGE
            0xD0 -> MidiMessageKind.CHANNEL_PRESSURE
            else -> MidiMessageKind.PITCH_BEND
        }
        // The channel is the low nibble plus one, so 0x9F is channel 16. The else branch above can
        // only be 0xE0.
        return MidiMessageEvent(kind, status, (status and 0x0F) + 1, data1, data2, timestamp)
    }
}
