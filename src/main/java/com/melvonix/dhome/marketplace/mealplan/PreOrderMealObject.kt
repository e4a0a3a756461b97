/*
 * Wraps one DataPOJO as a row item for PreOrderMealAdapter.
 */
package com.melvonix.dhome.marketplace.mealplan

import com.melvonix.dhome.v2.retrofitv2.DataPOJO

class PreOrderMealObject(var data: DataPOJO)
