/*
 * The menu designs a cashier can pick for the screens, named by the code the appearance row
 * carries. SYSTEM, DAY and NIGHT use the base schemes, of which DAY and NIGHT are the bronze
 * designs; the rest are concept designs built from a seven-color palette, three of them terra.
 */
package sa.zalmetra.shared

enum class MenuDesign(val code: String) {
    SYSTEM("SYSTEM"),
    DAY("DAY"),
    NIGHT("NIGHT"),
    SAGE("SAGE"),
    TERRA("TERRA"),
    TERRA_DAY("TERRA_DAY"),
    TERRA_NIGHT("TERRA_NIGHT"),
    SIGNATURE("SIGNATURE"),
    COBALT("COBALT");

    fun isConcept(): Boolean = this != SYSTEM && this != DAY && this != NIGHT

    fun isTerra(): Boolean = this == TERRA || this == TERRA_DAY || this == TERRA_NIGHT

    // DAY and NIGHT are the designs chosen for the bronze base schemes; SYSTEM keeps the plain
    // layout with its fallback storefront icon.
    fun isBronze(): Boolean = this == DAY || this == NIGHT

    companion object {
        /** A null or unknown code reads as SYSTEM. */
        fun read(code: String?): MenuDesign = entries.firstOrNull { it.code == code } ?: SYSTEM
    }
}
