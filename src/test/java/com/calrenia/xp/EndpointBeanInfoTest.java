/*
 * Uses the Introspector to check that Endpoint's bean info exposes no properties and has a colour
 * and a mono icon at 16 and 32 pixels.
 */
package com.calrenia.xp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.Introspector;

import javax.swing.ImageIcon;

import org.junit.Test;

public class EndpointBeanInfoTest {
  @Test
  public void beanInfoHasNoPropertiesAndAnIconOfEachKind() throws Exception {
    BeanInfo info = Introspector.getBeanInfo(Endpoint.class);
    assertEquals(0, info.getPropertyDescriptors().length);
    // Each pair is an icon kind and its expected width and height in pixels.
    int[][] kinds = {
      {BeanInfo.ICON_COLOR_16x16, 16}, {BeanInfo.ICON_COLOR_32x32, 32},
      {BeanInfo.ICON_MONO_16x16, 16}, {BeanInfo.ICON_MONO_32x32, 32}};
    for (int[] kind : kinds) {
      Image icon = info.getIcon(kind[0]);
      // ImageIcon waits until the image is loaded
      assertEquals(kind[1], new ImageIcon(icon).getIconWidth());
      assertEquals(kind[1], new ImageIcon(icon).getIconHeight());
    }
    // 99 matches none of the four kinds.
    assertNull(info.getIcon(99));
  }
}
