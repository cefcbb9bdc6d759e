/*
 * Runs one ClientHello through the record layer and back. The hello is written through a
 * HandshakeOutput into a RecordOutputStream that is bound to a Transport over an in-memory buffer,
 * and writeMessage turns the buffered bytes into a handshake record. An SSLRecordProcessor sharing
 * the same ConnectionContext then reads that buffer, and the record's payload is parsed as a
 * handshake message into a new ClientHello.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.List;

import javax.net.ssl.SNIHostName;

// Builds a ClientHello from the default cipher suites with a server name, sends it as a
// handshake record to a Transport, reads the record back and prints the parsed hello.
public final class ClientHelloExample {

    public static void main(String[] args) throws Exception {
        // An empty session id and the default suite list; the server name extension added next
        // goes into the hello's extensions.
        HandshakeMessage.ClientHello hello = new HandshakeMessage.ClientHello(new SecureRandom(),
                ProtocolVersion.TLS12, new SessionId(new byte[0]), CipherSuiteList.getDefaultSuites());
        hello.addServerNameExtension(List.of(new SNIHostName("www.example.com")));

        // write: handshake message -> record -> transport
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        ConnectionContext context = new ConnectionContext(new Transport(wire));
        // Content type 22 is the TLS handshake type, so every byte written to this stream goes out
        // in handshake records.
        RecordOutputStream records = new RecordOutputStream((byte) 22, context);
        records.handshake = ProtocolVersion.TLS12;
        hello.writeTo(new HandshakeOutput(records));
        // Sends what writeTo buffered as a record; the new CipherState has no version and starts
        // at sequence number zero.
        records.writeMessage(new CipherState(), new RecordCipher());
        System.out.println("Record sent: " + wire.size() + " bytes");

        // read: record -> handshake message
        ByteBuffer buffer = ByteBuffer.wrap(wire.toByteArray());
        SSLRecordProcessor processor = new SSLRecordProcessor(context);
        // The length is read from the buffer before readRecord consumes the record.
        processor.getRecordLength(buffer);
        processor.readRecord(buffer);
        // available() gives the record's payload here, which is the whole handshake message.
        byte[] message = new byte[processor.available()];
        processor.read(message, 0, message.length);
        ByteInput input = new ByteInput(message);
        // A handshake message starts with one type byte, skipped here, then a three-byte body
        // length that the parsing constructor is given.
        input.readUint8();
        HandshakeMessage.ClientHello parsed = new HandshakeMessage.ClientHello(input, input.readUint24());

        System.out.println("ClientHello version: " + parsed.protocolVersion);
        for (String name : parsed.getCipherSuites().getNames()) {
            System.out.println("  " + name);
        }
    }
}
