/*
 * Serves as the base for protocol commands: a subclass supplies its parameter bytes, a parser and
 * a CommandType. serialize prefixes the parameters with a four-byte header holding the 16-bit id
 * and the 16-bit parameter length, both high byte first. CommandId gathers the byte codes for
 * commands and registers.
 */
package it.zaltanor.visionar.visionarservice.VisionAR_interface;

import java.nio.ByteBuffer;

/**
 *
 * Defines the abstract class for eRGlasses command.
 *
 */
public abstract  class SdpCommand
{
    protected static final int COMMAND_ID_SIZE     = 2;
    protected static final int COMMAND_LENGTH_SIZE = 2;
    protected static final int COMMAND_HEADER_SIZE = COMMAND_ID_SIZE + COMMAND_LENGTH_SIZE;

    public static final int SHORT_MASK = 0xFFFF;
    public static final int BYTE_MASK = 0xFF;

    private final int id;

    /**
     * Cannot be instantiated; its values match the same-named constants in Parameters.
     */
    public static final class CommandId
    {
        private CommandId() {}

        public static final byte RESPONSE = 0x02;

        // tag: ID
        public static final byte eRCMD_BITMAP   = 0x01;
        public static final byte eRCMD_REGISTER = 0x11;

        // register cmd
        public static final byte REG_CONTRAST   = 0x24;
        public static final byte REG_BRIGHTNESS = 0x25;

        public static final byte _CDC_VERSION   = (byte)0x81;
        public static final byte _CDC_STATUS    = (byte)0x90;
        public static final byte _CDC_GENERAL   = (byte)0xA4;
        public static final byte _CDC_RGB       = (byte)0xA1;
        public static final byte _CDC_HAPTIC    = (byte)0xA2;
    }

    protected SdpCommand(int id){
        this.id = id;
    }

    protected SdpCommand(int id, byte[] data, int offset, int len){
        this.id = id;
    }

    public final int getId()
    {
        return id;
    }

    /**
     * E.g. id 0x11 with three parameter bytes yields 00 11 00 03 followed by the parameters; ids
     * and lengths above 0xFFFF keep only their low 16 bits.
     */
    public final byte[] serialize()
    {
        // serializeParam must return a non-null array, whose length sets both the header's length
        // field and the buffer size.
        byte[] param = serializeParam();
        int len=param.length;
        byte[] buffer = new byte[COMMAND_HEADER_SIZE + param.length];
        int pos = 0;

        // id
        buffer[pos + 0] = (byte)((id >> 8) & BYTE_MASK);
        buffer[pos + 1] = (byte)((id) & BYTE_MASK);
        pos += 2;
        // length
        buffer[pos + 0] = (byte)((len >> 8) & (BYTE_MASK));
        buffer[pos + 1] = (byte)((len) & BYTE_MASK);
        pos += 2;

        System.arraycopy(param, 0, buffer, pos, param.length);

        return buffer;
    }

    protected abstract byte[] serializeParam();

    protected abstract void parseParam(ByteBuffer param);

    public abstract CommandType getCommandType();

    @Override

    public String toString()
    {
        // Prints at least four hex digits; e.g. id 0x11 prints "ID = 0011, ".
        return String.format("ID = %04x, ", id);
    }

    /**
     * The codes 0, 1 and 2 are read back with valueOf().
     */
    public enum CommandType
    {
        REQUEST(0), NOTIFY(1), RESPONSE(2);

        private final int type;

        private CommandType(int type)
        {
            this.type = type;
        }

        public int valueOf()
        {
            return type;
        }
    }
}
