/*
 * Host stand-in, not app code: Android's accessibility node queries for a connected service,
 * which Robolectric only records. Each node is answered from the live view it was made from, as
 * the app process answers the system on a TV: children and parent, the input focus, focus search
 * and actions (click, long click, focus, scroll) reach the real views on the main thread.
 * Registered in src/test/resources/robolectric.properties.
 */
package com.zalbeza.tv.stubs

import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(AccessibilityNodeInfo::class)
class ShadowNodeInfo {
    @RealObject
    private lateinit var real: AccessibilityNodeInfo

    @Implementation
    fun getChild(index: Int): AccessibilityNodeInfo? = onMain { node(find(real.getChildId(index))) }

    @Implementation
    fun getParent(): AccessibilityNodeInfo? = onMain { node(find(real.parentNodeId)) }

    @Implementation
    fun findFocus(focus: Int): AccessibilityNodeInfo? = onMain {
        if (focus == AccessibilityNodeInfo.FOCUS_INPUT) node(find(real.sourceNodeId)?.findFocus()) else null
    }

    @Implementation
    fun focusSearch(direction: Int): AccessibilityNodeInfo? = onMain { node(find(real.sourceNodeId)?.focusSearch(direction)) }

    @Implementation
    fun performAction(action: Int): Boolean = onMain {
        find(real.sourceNodeId)?.performAccessibilityAction(action, null) ?: false
    }

    private fun node(view: View?) = view?.createAccessibilityNodeInfo()

    /** The shown view with that node id, in any window. */
    private fun find(nodeId: Long): View? {
        if (nodeId == AccessibilityNodeInfo.UNDEFINED_NODE_ID) return null
        val id = AccessibilityNodeInfo.getAccessibilityViewId(nodeId)
        return windows().firstNotNullOfOrNull { it.findViewByAccessibilityIdTraversal(id) }
    }
}
