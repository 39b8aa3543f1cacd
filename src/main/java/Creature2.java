/**
 * Objects of type 7 (Creature.load builds one for every type 7 entry). Creature holds all of
 * their behaviour; these are the members the other objects read on them.
 */
class Creature2 extends Creature {

    /** The block (type 67) or platform (type 98) this creature rides; both move it with them. */
    Creature carrier;
    /** 0 lets findInteractive(13) pick it, 3 keeps notifyNearby's events from it. */
    int phase;
    /** What it is after; countInteractive(0) counts those on screen with one. */
    Creature target;

    // Status 70 is the knocked-out state (finishAction on animation 8); traps (type 50) neither
    // fire for nor are cancelled by such a creature.
    boolean isBlocked() {
        return status == 70;
    }
}
