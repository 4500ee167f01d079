package battle;

/**
 * BattleHelper Class
 * <p>
 * Declared and created by the canvas; it holds no members.
 */

class BattleHelper {
}
