package com.calrenia.xp;

import java.awt.Image;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * The BeanInfo for the {@link com.calrenia.xp.Endpoint Endpoint} class.
 */
public class EndpointBeanInfo extends SimpleBeanInfo {
  /**
   * This Class instance represents the Endpoint
   * Class instance.
   */
  Class beanClass = Endpoint.class;
  String iconColor16x16Filename = "endpointbean16c.gif";
  String iconColor32x32Filename = "endpointbean32c.gif";
  String iconMono16x16Filename = "endpointbean16m.gif";
  String iconMono32x32Filename = "endpointbean32m.gif";

  /**
   * Gets the property descriptors describing the
   * behavior of this Bean.
   *
   * @return the property descriptors
   */
  public PropertyDescriptor[] getPropertyDescriptors() {
    // An empty array, unlike null, tells builder tools that the bean has no properties, rather
    // than asking them to introspect.
    return new PropertyDescriptor[] {
    };
  }

  /**
   * Gets an image representing this Bean.
   *
   * @param iconKind the desired icon's kind, one of
   *    BeanInfo.ICON_COLOR_16x16,
   *    BeanInfo.ICON_COLOR_32x32,
   *    BeanInfo.ICON_MONO_16x16, or
   *    BeanInfo.ICON_MONO_32x32
   *
   * @return the icon for the bean (defaults to null)
   */
  public Image getIcon(int iconKind) {
    // loadImage looks up the file as a resource relative to this class and yields null if it is
    // missing. Unknown kinds return null.
    switch (iconKind) {
    case ICON_COLOR_16x16:
      return iconColor16x16Filename != null ? loadImage(iconColor16x16Filename) : null;
    case ICON_COLOR_32x32:
      return iconColor32x32Filename != null ? loadImage(iconColor32x32Filename) : null;
    case ICON_MONO_16x16:
      return iconMono16x16Filename != null ? loadImage(iconMono16x16Filename) : null;
    case ICON_MONO_32x32:
      return iconMono32x32Filename != null ? loadImage(iconMono32x32Filename) : null;
    default:
      return null;
    }
  }
}
