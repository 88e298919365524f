// Stand-in for the maker's base library (com.cj.base), which no registry serves: only what this app calls.
package com.cj.base.base

import androidx.lifecycle.ViewModel

open class CBaseViewModel : ViewModel()
