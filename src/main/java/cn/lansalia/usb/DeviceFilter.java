/*
 * Reads filters from an XML resource and tests devices against them. getDeviceFilters makes one
 * filter for each usb-device start tag and stores its five attributes by index in mWanted, with -1
 * for any that is missing. matches takes the device's five values in the same order and skips each
 * -1.
 */
package cn.lansalia.usb;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A {@code <usb-device>} entry of a filter resource, with Android's attributes vendor-id,
 * product-id, class, subclass and protocol. One left out matches any value.
 */
public class DeviceFilter {

    /**
     * Indexed as vendor-id, product-id, class, subclass, protocol; -1 stands for any value.
     */
    private final int[] mWanted = new int[5];

    public static List<DeviceFilter> getDeviceFilters(Context context, int xmlId) {
        List<DeviceFilter> filters = new ArrayList<>();
        try (XmlResourceParser parser = context.getResources().getXml(xmlId)) {
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG && "usb-device".equals(parser.getName())) {
                    DeviceFilter filter = new DeviceFilter();
                    String[] names = {"vendor-id", "product-id", "class", "subclass", "protocol"};
                    for (int i = 0; i < names.length; i++) {
                        String value = parser.getAttributeValue(null, names[i]);
                        // Integer.decode reads decimal, 0x hex or leading-0 octal, so "0x1234" and
                        // "4660" give the same value. A malformed number throws
                        // NumberFormatException, which this catch does not take.
                        filter.mWanted[i] = value == null ? -1 : Integer.decode(value);
                    }
                    filters.add(filter);
                }
            }
        } catch (XmlPullParserException | IOException e) {
            // Parser and I/O errors become one unchecked exception that names the resource id.
            throw new IllegalArgumentException("cannot read device filter " + xmlId, e);
        }
        // Empty when the resource has no usb-device tag.
        return filters;
    }

    public boolean matches(UsbDevice device) {
        int[] values = {device.getVendorId(), device.getProductId(), device.getDeviceClass(),
                device.getDeviceSubclass(), device.getDeviceProtocol()};
        for (int i = 0; i < values.length; i++) {
            if (mWanted[i] != -1 && mWanted[i] != values[i]) return false;
        }
        return true;
    }
}
