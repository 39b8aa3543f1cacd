/**
 * A text id is its bank << bankShift | its index in the bank, as getText splits it.
 */
final class TextTable {
    /**
     * With 10 bits a bank holds 1024 texts: bank 2, index 5 is id 2 << 10 | 5 = 2053.
     */
    static final int bankShift = 10;
}
