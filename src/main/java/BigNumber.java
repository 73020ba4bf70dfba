/*
 * Wraps BigInteger so that valueOf, the shifts and or return BigNumber: each result is rebuilt
 * from its bytes, and valueOf goes through decimal text.
 */
import java.math.BigInteger;

/**
 * Arbitrary-precision integer: java.math.BigInteger, with the results the ASN.1 code keeps typed
 * as BigNumber.
 */
public class BigNumber extends BigInteger {
    public BigNumber(byte[] val) {
        super(val);
    }

    public BigNumber(int signum, byte[] magnitude) {
        super(signum, magnitude);
    }

    public BigNumber(String val) {
        super(val);
    }

    public BigNumber(String val, int radix) {
        super(val, radix);
    }

    public static BigNumber valueOf(long val) {
        return new BigNumber(Long.toString(val));
    }

    /**
     * toByteArray gives two's-complement bytes with a sign bit, and BigNumber(byte[]) reads them
     * back to the same value, negatives included.
     */
    public BigNumber shiftLeft(int n) {
        return new BigNumber(super.shiftLeft(n).toByteArray());
    }

    public BigNumber shiftRight(int n) {
        return new BigNumber(super.shiftRight(n).toByteArray());
    }

    public BigNumber or(BigInteger val) {
        return new BigNumber(super.or(val).toByteArray());
    }
}
