/*
 * Maps a residence membership to its residence's name, which may itself be null.
 */
package com.melvonix.android.dhome.data

import com.melvonix.android.dhome.data.model.ResidenceUnitMembership

internal object MembershipResidenceName : (ResidenceUnitMembership) -> String? {
    override fun invoke(m: ResidenceUnitMembership): String? {
        return m.residence.name
    }
}
