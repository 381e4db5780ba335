package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.SecureRandom;

/*
 * Builds a ClientHello from the default protocols and cipher suites, sends it
 * as a handshake record, reads the record back, parses it and prints it.
 */
public class ClientHelloExample {

    public static void main(String[] args) throws Exception {
        ProtocolVersion version = ProtocolList.getDefault().highest;
        HandshakeMessage.ClientHello hello = new HandshakeMessage.ClientHello(new SecureRandom(), version,
                new SessionId(new byte[0]), CipherSuiteList.getDefaultSuites());

        // the records that the connection sends collect here
        ByteArrayOutputStream network = new ByteArrayOutputStream();
        ConnectionState connection = new ConnectionState(network::write);

        RecordWriter writer = new RecordWriter((byte) 22, connection);
        writer.setSink(new HandshakeHash());
        hello.write(new HandshakeOutputStream(writer));
        writer.sendRecord(MacCalculator.instance, RecordCipher.NULL);

        RecordInput input = new RecordInput(connection);
        ByteBuffer records = ByteBuffer.wrap(network.toByteArray());
        input.readRecord(records);
        input.decryptRecord(MacCalculator.instance, RecordCipher.NULL, records);

        HandshakeInputStream in = new HandshakeInputStream(input);
        in.getInt8(); // the message type: client_hello
        HandshakeMessage.ClientHello parsed = new HandshakeMessage.ClientHello(in, in.getInt24());
        System.out.println("version: " + parsed.protocolVersion);
        System.out.println("cipher suites: " + parsed.getCipherSuites());
    }
}
