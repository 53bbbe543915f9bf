/*
 * Binds this display name to the unchanged 1.7 line display service.
 */
package VFD;

public class HP_POLE_DISPLAY extends DisplayService17 {

}
