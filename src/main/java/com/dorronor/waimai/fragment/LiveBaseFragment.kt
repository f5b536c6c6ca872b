package com.dorronor.waimai.fragment

import androidx.fragment.app.Fragment

/**
 * Base of the pages that LiveActivity hides and shows in its content frame.
 */
open class LiveBaseFragment : Fragment()
