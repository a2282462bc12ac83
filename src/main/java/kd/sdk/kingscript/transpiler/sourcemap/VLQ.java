package kd.sdk.kingscript.transpiler.sourcemap;

import java.util.HashMap;
import java.util.Map;

final class VLQ {

    private static final Map<Character, Integer> charToInteger = new HashMap<>();
    private static final Map<Integer, Character> integerToChar = new HashMap<>();

    static {
        // The lookup index is the 6-bit digit. Bit 0x20 marks continuation and the low 5 bits
        // carry data.
        char[] chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/="
                .toCharArray();
        int i = 0;
        for (char ch : chars) {
            charToInteger.put(ch, i);
            integerToChar.put(i, ch);
            i++;
        }
    }

    /**
     * Decodes up to five values, least significant group first. A sixth value overflows the array.
     * Digits left after a final continuation bit are dropped without being stored.
     */
    static int[] decode(String string) {
        int index = 0;
        int[] result = new int[5];
        int shift = 0, value = 0;

        // Cumulatively decode all characters in the string
        for (int i = 0, length = string.length(); i < length; i++) {

            // Retrieve the value of the current character
            Integer digit = charToInteger.get(string.charAt(i));
            if (digit == null) {
                throw new IllegalArgumentException("Invalid character (" + string.charAt(i) + ")");
            }

            // Decode the current character into its final value and see if it is
            // the last character in this group
            int hasContinuationBit = digit & 0x20;
            digit &= 0x1F;
            // Example: "gB" gives 0, then 1 << 5, so value = 32. The low bit is 0, so the result
            // is 16.
            value += digit << shift;

            // If there are more digits in this value, we need to make space for more
            // digits to be read
            if (hasContinuationBit != 0) {
                shift += 5;
            } else {
                // Determine if the number is negative and then shift the value far
                // enough not to include this information
                int shouldNegate = value & 0x01;
                // The lowest bit is the sign. "D" is 3, which gives -1.
                value >>>= 1;

                // If we should negate the value, than check for an edge case where --
                // using a two's compliment number -- the number would be outside the
                // range of a 32 bit integer (only MIN_VALUE). Otherwise, just make it
                // negative
                if (shouldNegate != 0) {
                    result[index++] = (value == 0) ? 0x80000000 : -value;
                } else {
                    result[index++] = value;
                }

                // Reset both for our next iterator
                shift = 0;
                value = 0;
            }
        }

        return result;
    }

    static String encode(int[] nums) {
        // This is only an initial capacity; the builder grows as needed.
        StringBuilder result = new StringBuilder(5 * nums.length);

        for (int num : nums) {
            encode(num, result);
        }

        return result.toString();
    }

    static String encode(int num) {
        StringBuilder result = new StringBuilder(5);
        encode(num, result);

        return result.toString();
    }

    private static void encode(int num, StringBuilder result) {
        // You need to move the sign (which is in the first postition) to the
        // end of the number so we turn the number from (+/- abcdef) to (abcdef +/-)
        // by doing ((abcdefg << 1) + sign)
        if (num < 0) {
            // Example: -1 becomes 3 and encodes as "D". 16 becomes 32 and encodes as "gB".
            num = ((-num) << 1) | 1;
        } else {
            num <<= 1;
        }

        // While there are still more digits to write for this number, continue
        // to get them all written
        do {
            // Keep track of the first 5 bits of this number and then
            // 'consume' those bits
            int clamped = num & 0x1F;
            // The unsigned shift lets the loop finish even when the shifted value has its top bit
            // set.
            num >>>= 5;

            // If there are still more digits to write for this number, flip the
            // continuation bit so the decoder knows it needs to decode the next
            // set of bits
            if (num > 0) {
                clamped |= 0x20;
            }

            // Translate the value into a character and then add that to the end
            // of the resulting string
            result.append(integerToChar.get(clamped));
        } while (num > 0);
    }
}
