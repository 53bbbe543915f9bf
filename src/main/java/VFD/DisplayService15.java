/*
 * Marks the 1.4 service as a 1.5 line display and adds no behaviour.
 */
package VFD;

import jpos.services.LineDisplayService15;

public class DisplayService15 extends DisplayService14 implements LineDisplayService15 {

}
