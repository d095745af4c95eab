/*
 * Checks that RegexpGeneratorUtils.generate returns fixed strings for the given patterns, so
 * output is repeatable for the same fourth argument, here 0 or 10.
 */
package com.zenvetia.changeimpact.wsdl.payloadgenerator;

import com.zenvetia.changeimpact.utils.RegexpGeneratorUtils;

public class TestGenerateValues extends Base
{
  public void testNoDots() throws Exception {
    String pattern = "[a-z]{8,10}";
    String val = RegexpGeneratorUtils.generate(pattern, null, null, 0, null);
    assertEquals("sxvnjhpd", val);
  }

  public void testUnescapedDot() throws Exception {
    // The unescaped dot is expected to come out as a literal dot, giving the same results as the
    // escaped pattern in testEscapedDot.
    String pattern = "[0-9]{2}.[0-9]{2}";

    String val = RegexpGeneratorUtils.generate(pattern, null, null, 0, null);
    assertEquals("08.97", val);
    
    val = RegexpGeneratorUtils.generate(pattern, null, null, 10, null);
    assertEquals("30.30", val);
  }

  public void testEscapedDot() throws Exception {
    String pattern = "[0-9]{2}\\.[0-9]{2}";

    String val = RegexpGeneratorUtils.generate(pattern, null, null, 0, null);
    assertEquals("08.97", val);
    
    val = RegexpGeneratorUtils.generate(pattern, null, null, 10, null);
    assertEquals("30.30", val);
  }

  public void testCountedDot() throws Exception {
    String pattern = "[0-9]{2}.{2}";
    // first val
    String val = RegexpGeneratorUtils.generate(pattern, null, null, 0, null);
    // The counted dot emits the literal dot twice after the two digits.
    assertEquals("08..", val);
    // second val
    val = RegexpGeneratorUtils.generate(pattern, null, null, 10, null);
    assertEquals("30..", val);
  }
}
