package com.alrevik.motionsdk.service;

final class PacketEncoder {
    /**
     * 14-bit full scale: 2^14 - 1 = 16383.
     */
    private static final int MAX_RAW_VALUE = (int) Math.pow(2.0D, 14.0D) - 1;
    /**
     * 32 g over 16383 units, about 0.00195 g per unit.
     */
    private static final float G_PER_UNIT = 32.0F / MAX_RAW_VALUE;

    /**
     * Fourteen bytes, all zero except the last, which is 127.
     */
    public static byte[] createEmptyPacket() {
        byte[] arrayOfByte = new byte[14];
        arrayOfByte[0] = 0;
        int i = 0;
        while (i < 7) {
            arrayOfByte[i] = 0;
            i += 1;
        }
        arrayOfByte[7] = 0;
        i = 8;
        while (i < 13) {
            arrayOfByte[i] = 0;
            i += 1;
        }
        arrayOfByte[13] = Byte.MAX_VALUE;
        return arrayOfByte;
    }

    // Type 2 packet: current time in seconds (big-endian), window size and a fixed 16
    public static byte[] createTimePacket(int windowSize) {
        byte[] arrayOfByte = new byte[7];
        arrayOfByte[0] = 2;
        // Only the low 32 bits of the seconds value are written.
        long l = System.currentTimeMillis() / 1000L;
        arrayOfByte[1] = ((byte) (int) (l >> 24));
        arrayOfByte[2] = ((byte) (int) (l >> 16));
        arrayOfByte[3] = ((byte) (int) (l >> 8));
        arrayOfByte[4] = ((byte) (int) l);
        // Only the low 8 bits of windowSize are kept.
        arrayOfByte[5] = (byte) windowSize;
        arrayOfByte[6] = 16;
        return arrayOfByte;
    }

    // Converts m/s^2 to g and then to raw units, as two big-endian bytes
    private static byte[] encodeAxis(float valueMetersPerSecondSquared) {
        // Truncates toward zero. For example, 9.80665 m/s² is 1 g, and 16383 / 32 = 511.97 gives
        // 511, written as 0x01 0xFF.
        int valueUnits = (int) (valueMetersPerSecondSquared / 9.80665F / G_PER_UNIT);
        byte[] arrayOfByte = new byte[2];
        // Only the low 16 bits are kept; negative values are in two's complement.
        arrayOfByte[0] = ((byte) (valueUnits >> 8));
        arrayOfByte[1] = ((byte) valueUnits);
        return arrayOfByte;
    }

    // Type 1 packet: encoded x, y and z values
    public static byte[] encodeSample(float x, float y, float z) {
        // Seven bytes: type 1, then x, y and z at two bytes each.
        byte[] arrayOfByte = new byte[7];
        arrayOfByte[0] = 1;
        byte[] arrayOfByte1 = encodeAxis(x);
        arrayOfByte[1] = arrayOfByte1[0];
        arrayOfByte[2] = arrayOfByte1[1];
        arrayOfByte1 = encodeAxis(y);
        arrayOfByte[3] = arrayOfByte1[0];
        arrayOfByte[4] = arrayOfByte1[1];
        arrayOfByte1 = encodeAxis(z);
        arrayOfByte[5] = arrayOfByte1[0];
        arrayOfByte[6] = arrayOfByte1[1];
        return arrayOfByte;
    }
}
