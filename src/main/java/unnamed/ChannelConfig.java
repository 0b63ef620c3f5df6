/*
 * Holds channel ids, area code, product code, password, prefix, service number and a type. The
 * no-argument constructor fills built-in defaults with type 1. The eight-argument constructor
 * takes every value from its caller and sets type 8. Both build each channel id by appending the
 * shared suffix to a prefix.
 */
package unnamed;

public final class ChannelConfig {
    public String firstChannelId;
    public String secondChannelId;
    public String areaCode;
    public String productCode;
    public String password;

    String prefix;
    String servicePhone;
    int    type;

    private String suffix;

    public ChannelConfig() {
        this.suffix = "0001";
        this.firstChannelId = new StringBuffer("106900000011").append(suffix).toString();
        this.secondChannelId = new StringBuffer("106900000012").append(suffix).toString();
        this.password = "0000";
        this.areaCode = "010";
        this.type = 1;
        this.productCode = "001001";
        this.prefix = "10690000";
        this.servicePhone = "4000000000";
    }

    public ChannelConfig(String firstChannelPrefix, String secondChannelPrefix, String channelSuffix, String prefix, String servicePhone,
            String areaCode, String password, String productCode) {
        this.suffix = channelSuffix;
        // String.valueOf turns a null prefix into the text "null", and StringBuffer.append
        // likewise appends "null" for a null suffix, so neither id is ever null.
        this.firstChannelId = new StringBuffer(String.valueOf(firstChannelPrefix)).append(this.suffix).toString();
        this.secondChannelId = new StringBuffer(String.valueOf(secondChannelPrefix)).append(this.suffix).toString();
        this.areaCode = areaCode;
        this.password = password;
        this.type = 8;
        this.productCode = productCode;
        this.prefix = prefix;
        this.servicePhone = servicePhone;
    }
}
