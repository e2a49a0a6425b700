/*
 * Builds byte packets: a fixed 14-byte packet, a type 2 time packet, and type 1 samples that hold
 * three axes as signed 16-bit big-endian raw units.
 */
package com.alrevik.motionsdk.service;

final class PacketEncoder {
    /**
     * 16383, so G_PER_UNIT is 32/16383, about 0.00195 g per raw unit.
     */
    private static final int MAX_RAW_VALUE = (int) Math.pow(2.0D, 14.0D) - 1;
    private static final float G_PER_UNIT = 32.0F / MAX_RAW_VALUE;

    public static byte[] createEmptyPacket() {
        // All bytes are zero except the last, which is 127.
        byte[] packet = new byte[14];
        packet[0] = 0;
        int i = 0;
        while (i < 7) {
            packet[i] = 0;
            i += 1;
        }
        packet[7] = 0;
        i = 8;
        while (i < 13) {
            packet[i] = 0;
            i += 1;
        }
        packet[13] = Byte.MAX_VALUE;
        return packet;
    }

    // Type 2 packet: current time in seconds (big-endian), window size and a fixed 16
    public static byte[] createTimePacket(int windowSize) {
        byte[] packet = new byte[7];
        packet[0] = 2;
        long seconds = System.currentTimeMillis() / 1000L;
        // Only the low 32 bits of the seconds value are written.
        packet[1] = (byte) (seconds >> 24);
        packet[2] = (byte) (seconds >> 16);
        packet[3] = (byte) (seconds >> 8);
        packet[4] = (byte) seconds;
        // Only the low 8 bits are kept, so 300 becomes 44.
        packet[5] = (byte) windowSize;
        packet[6] = 16;
        return packet;
    }

    // Converts m/s^2 to g and then to raw units, as two big-endian bytes
    private static byte[] encodeAxis(float valueMetersPerSecondSquared) {
        // The cast truncates toward zero: 9.80665 m/s^2 is 1 g, or 511.97 units, stored as 511
        // (bytes 0x01 0xFF); -9.80665 gives -511 (bytes 0xFE 0x01).
        int valueUnits = (int) (valueMetersPerSecondSquared / 9.80665F / G_PER_UNIT);
        byte[] axisBytes = new byte[2];
        axisBytes[0] = (byte) (valueUnits >> 8);
        axisBytes[1] = (byte) valueUnits;
        return axisBytes;
    }

    // Type 1 packet: encoded x, y and z values
    public static byte[] encodeSample(float x, float y, float z) {
        byte[] packet = new byte[7];
        packet[0] = 1;
        byte[] axisBytes = encodeAxis(x);
        packet[1] = axisBytes[0];
        packet[2] = axisBytes[1];
        axisBytes = encodeAxis(y);
        packet[3] = axisBytes[0];
        packet[4] = axisBytes[1];
        axisBytes = encodeAxis(z);
        packet[5] = axisBytes[0];
        packet[6] = axisBytes[1];
        return packet;
    }
}
