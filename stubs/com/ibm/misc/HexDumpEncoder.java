/*
 * Stand-in for the runtime's com.ibm.misc.HexDumpEncoder, which these
 * machines lack: a plain hex dump, 16 bytes a line, with the offset first
 * and the printable characters last.
 */
package com.ibm.misc;

public class HexDumpEncoder {

    public String encodeBuffer(byte[] data) {
        StringBuilder out = new StringBuilder();
        for (int line = 0; line < data.length; line += 16) {
            out.append(String.format("%04X: ", line));
            StringBuilder text = new StringBuilder();
            for (int i = line; i < line + 16; i++) {
                if (i < data.length) {
                    out.append(String.format("%02X ", data[i] & 0xff));
                    char c = (char)(data[i] & 0xff);
                    text.append(c >= 0x20 && c < 0x7f ? c : '.');
                } else {
                    out.append("   ");
                }
            }
            out.append(' ').append(text).append('\n');
        }
        return out.toString();
    }
}
