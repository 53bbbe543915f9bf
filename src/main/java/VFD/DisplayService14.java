/*
 * Marks the 1.3 service as a 1.4 line display and adds no behaviour.
 */
package VFD;

import jpos.services.LineDisplayService14;

public class DisplayService14 extends DisplayService13 implements LineDisplayService14 {

}
