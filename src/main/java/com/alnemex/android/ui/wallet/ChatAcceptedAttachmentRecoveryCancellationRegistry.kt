/*
 * Keeps process-wide maps between recovery job ids and their upload ids, plus the jobs cancelled
 * here. bind must run before a cancellation can find a job.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

internal object ChatAcceptedAttachmentRecoveryCancellationRegistry {
    @Volatile
    private var applicationContext: Context? = null
    private val jobByUploadId = ConcurrentHashMap<String, String>()
    private val uploadIdsByJob = ConcurrentHashMap<String, Set<String>>()
    private val explicitlyCancelledJobs = ConcurrentHashMap.newKeySet<String>()

    fun bind(context: Context, jobId: String, uploadIds: Collection<String>) {
        applicationContext = context.applicationContext
        val ids = uploadIds.toSet()
        uploadIdsByJob[jobId] = ids
        ids.forEach { jobByUploadId[it] = jobId }
    }

    /**
     * Returns true when no job is bound to the upload. Returns false when no context is bound yet
     * or persisting fails. The job is marked and its worker cancelled only after the store accepts
     * the request.
     */
    fun persistCancellationBeforeCancel(uploadId: String): Boolean {
        val jobId = jobByUploadId[uploadId] ?: return true
        val context = applicationContext ?: return false
        return runCatching { ChatAcceptedAttachmentRecoveryStore(context).requestCancellation(jobId) }
            .onSuccess {
                explicitlyCancelledJobs += jobId
                ChatAcceptedAttachmentRecoveryWorker.cancel(context, jobId)
            }
            .isSuccess
    }

    fun isExplicitlyCancelled(jobId: String): Boolean = jobId in explicitlyCancelledJobs

    fun unbind(jobId: String, uploadIds: Collection<String>) {
        // The two-argument remove clears an upload only while it still maps to this job, so a
        // later bind of that upload survives.
        uploadIds.forEach { uploadId -> jobByUploadId.remove(uploadId, jobId) }
        uploadIdsByJob.remove(jobId)
        explicitlyCancelledJobs -= jobId
    }
}
