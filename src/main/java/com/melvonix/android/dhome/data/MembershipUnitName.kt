/*
 * Gives a membership's unit name, or null when the unit or its name is null.
 */
package com.melvonix.android.dhome.data

import com.melvonix.android.dhome.data.model.ResidenceUnitMembership

internal object MembershipUnitName : (ResidenceUnitMembership) -> String? {
    override fun invoke(m: ResidenceUnitMembership): String? {
        return m.unit?.name
    }
}
