/*
 * Checks FileChoice.plan. It takes an input's accept types, its multiple flag, a capture request
 * and whether a camera is available. From these it decides the options to offer, whether several
 * files may be chosen, and which option, if any, opens straight away.
 */
package telbevan.app.platform

import org.junit.Assert.assertEquals
import org.junit.Test
import telbevan.app.platform.FileChoice.Option
import telbevan.app.platform.FileChoice.Plan

class FileChoiceTest {
    @Test
    fun anInputThatTakesAnythingOffersEveryOption() {
        // No accept types means any file, so photo, video and files are all offered and nothing
        // opens directly.
        assertEquals(
            Plan(listOf(Option.PHOTO, Option.VIDEO, Option.FILES), true, null),
            FileChoice.plan(emptyList(), multiple = true, captureRequested = false, cameraAvailable = true),
        )
    }

    @Test
    fun captureOpensTheOneCameraThatFits() {
        // One accept string may hold several comma-separated types; both image entries select the
        // photo camera, and the capture request opens it directly.
        assertEquals(
            Plan(listOf(Option.PHOTO, Option.FILES), false, Option.PHOTO),
            FileChoice.plan(listOf("image/png, .jpg"), multiple = false, captureRequested = true, cameraAvailable = true),
        )
        // Video types offer the video camera, but without a capture request the user still
        // chooses.
        assertEquals(
            Plan(listOf(Option.VIDEO, Option.FILES), false, null),
            FileChoice.plan(listOf("video/*"), multiple = false, captureRequested = false, cameraAvailable = true),
        )
    }

    @Test
    fun withoutACameraOrForOtherFilesTheChooserOpensDirectly() {
        // With no camera only files remain, and that single option opens directly despite the
        // capture request.
        assertEquals(
            Plan(listOf(Option.FILES), false, Option.FILES),
            FileChoice.plan(listOf("image/*"), multiple = false, captureRequested = true, cameraAvailable = false),
        )
        // A type no camera produces leaves only files, opened directly.
        assertEquals(
            Plan(listOf(Option.FILES), true, Option.FILES),
            FileChoice.plan(listOf("application/pdf"), multiple = true, captureRequested = false, cameraAvailable = true),
        )
    }
}
