// Stand-in for the platform's business event (the real platform is not here).
package kd.bos.bec.model;

public class KDBizEvent {
}
