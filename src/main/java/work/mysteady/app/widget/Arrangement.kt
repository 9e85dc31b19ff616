/*
 * Names three fixed arrangement values; the enum holds no behaviour.
 */
package work.mysteady.app.widget

enum class Arrangement {
    COLUMNS,
    STACK,
    NO_MONTH,
}
