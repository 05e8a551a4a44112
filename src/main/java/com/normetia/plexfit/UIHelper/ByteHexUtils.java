package com.normetia.plexfit.UIHelper;

public class ByteHexUtils {

    /**
     * Converts the byte array to HEX string.
     *
     * @param buffer the buffer.
     * @return the HEX string.
     */
    public static String toHexString(byte[] buffer) {
        // An empty array gives null, not "".
        String bufferString = null;
        if (buffer.length > 0) {
            StringBuilder builder = new StringBuilder();
            for (byte element : buffer) {
                // Each byte becomes two uppercase digits, e.g. -1 gives "FF".
                builder.append(String.format("%02X", element));
            }
            bufferString = builder.toString();
        }
        return bufferString;
    }
    
    public static byte[] fromHexString(String buffer){
    	if (buffer == null || buffer.isEmpty()){
    		return new byte[0];
    	}
    	else{
    		// If the string is odd in length then it can throw an exception
    		if (buffer.length()%2 != 0){
    			// A leading zero pads odd input, so "ABC" reads as "0ABC" and gives {0x0A, 0xBC}.
    			buffer = "0" + buffer;
    		}
    		
    		int len = buffer.length();
    		byte[] data = new byte[len / 2];
    		for (int i = 0; i < len; i += 2) {
    			// A non-hex character gives digit -1, which corrupts the byte without an
    			// exception.
    			data[i / 2] = (byte) ((Character.digit(buffer.charAt(i), 16) << 4)
    					+ Character.digit(buffer.charAt(i+1), 16));
    		}
    		return data;
    	}

    }
       
    public static byte[] copyOfRange(byte[] original, int from, int length){
    	if (original.length <= 0){
    		return new byte[0];
    	}
    	else{
    		// The result holds "length" bytes starting at "from".
    		byte[] copy = new byte[length];
    		for (int i = 0; i < length; i++){
    			copy[i] = original[from+i];
    		}
    		return copy;
    	}

    }
}
