package raldelor;
import com.google.protobuf.GeneratedMessageLite;

/**
 * Holds the message types of this package as nested classes. It is final and has no members of its
 * own in this file.
 */
public final class Messages {

    /**
     * Protobuf type {@code raldelor.KaspadResponse}
     */
    public static final class KaspadResponse extends
            GeneratedMessageLite<
                    KaspadResponse, KaspadResponse.Builder> implements
            // @@protoc_insertion_point(message_implements:raldelor.KaspadResponse)
            KaspadResponseOrBuilder {

        /**
         * Protobuf type {@code raldelor.KaspadResponse}
         */
        public static final class Builder extends
                GeneratedMessageLite.Builder<
                        KaspadResponse, KaspadResponse.Builder> implements
                // @@protoc_insertion_point(builder_implements:raldelor.KaspadResponse)
                KaspadResponseOrBuilder {

            /**
             * Merges value into the submessage already held in this field instead of replacing it.
             * Fields set in value win, and with nothing held yet the result equals value. Returns
             * this so calls can be chained.
             */
            public Builder mergeAddPeerResponse(Rpc.AddPeerResponseMessage value) {
                // copyOnWrite must come before any change to instance. Once build() has handed
                // instance out as a message, the builder switches to a fresh copy, so a message
                // already built never changes under whoever holds it. Without this call, the merge
                // would alter an earlier build() result.
                copyOnWrite();
                instance.mergeAddPeerResponse(value);
                return this;
            }

            /**
             * Same copy-before-write rule as the merge above. It drops the AddPeer response so its
             * has-check turns false.
             */
            public Builder clearAddPeerResponse() {
                copyOnWrite();
                instance.clearAddPeerResponse();
                return this;
            }

            @Override
            public boolean hasSubmitTransactionResponse() {
                // Reads go straight to instance without copyOnWrite, since a read cannot disturb a
                // message that was already built.
                return instance.hasSubmitTransactionResponse();
            }
            @Override
            public Rpc.SubmitTransactionResponseMessage getSubmitTransactionResponse() {
                // When the field is unset this yields the type's default instance, not null. Use
                // hasSubmitTransactionResponse to tell "unset" from "set but empty".
                return instance.getSubmitTransactionResponse();
            }
            /**
             * Replaces whatever this field held, so nothing of the old value survives. Use the
             * merge variant to keep existing subfields.
             */
            public Builder setSubmitTransactionResponse(Rpc.SubmitTransactionResponseMessage value) {
                copyOnWrite();
                instance.setSubmitTransactionResponse(value);
                return this;
            }
            public Builder setSubmitTransactionResponse(Rpc.SubmitTransactionResponseMessage.Builder builderForValue) {
                copyOnWrite();
                // builderForValue.build() takes a snapshot at this point. Edits made to
                // builderForValue afterwards are not seen here; to pick them up, call set again.
                instance.setSubmitTransactionResponse(builderForValue.build());
                return this;
            }
            public Builder mergeSubmitTransactionResponse(Rpc.SubmitTransactionResponseMessage value) {
                copyOnWrite();
                instance.mergeSubmitTransactionResponse(value);
                return this;
            }
            /**
             * Afterwards hasSubmitTransactionResponse is false and the getter falls back to the
             * default instance. Clearing an unset field leaves the builder as it was.
             */
            public Builder clearSubmitTransactionResponse() {
                copyOnWrite();
                instance.clearSubmitTransactionResponse();
                return this;
            }

            /**
             * Every accessor group below follows the same shape: has and get only read instance,
             * while set, merge and clear call copyOnWrite first.
             */
            @Override
            public boolean hasNotifyVirtualChainChangedResponse() {
                return instance.hasNotifyVirtualChainChangedResponse();
            }
            @Override
            public Rpc.NotifyVirtualChainChangedResponseMessage getNotifyVirtualChainChangedResponse() {
                return instance.getNotifyVirtualChainChangedResponse();
            }
            public Builder setNotifyVirtualChainChangedResponse(Rpc.NotifyVirtualChainChangedResponseMessage value) {
                copyOnWrite();
                instance.setNotifyVirtualChainChangedResponse(value);
                return this;
            }
            /**
             * The nested builder is built at call time; later edits to it are not carried over.
             */
            public Builder setNotifyVirtualChainChangedResponse(Rpc.NotifyVirtualChainChangedResponseMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setNotifyVirtualChainChangedResponse(builderForValue.build());
                return this;
            }
            public Builder mergeNotifyVirtualChainChangedResponse(Rpc.NotifyVirtualChainChangedResponseMessage value) {
                copyOnWrite();
                instance.mergeNotifyVirtualChainChangedResponse(value);
                return this;
            }
            public Builder clearNotifyVirtualChainChangedResponse() {
                copyOnWrite();
                instance.clearNotifyVirtualChainChangedResponse();
                return this;
            }

            /**
             * The has-check reports presence separately from content, so a notification with all
             * default subfields still counts as set.
             */
            @Override
            public boolean hasVirtualChainChangedNotification() {
                return instance.hasVirtualChainChangedNotification();
            }
            @Override
            public Rpc.VirtualChainChangedNotificationMessage getVirtualChainChangedNotification() {
                return instance.getVirtualChainChangedNotification();
            }
            public Builder setVirtualChainChangedNotification(Rpc.VirtualChainChangedNotificationMessage value) {
                copyOnWrite();
                instance.setVirtualChainChangedNotification(value);
                return this;
            }
            public Builder setVirtualChainChangedNotification(Rpc.VirtualChainChangedNotificationMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setVirtualChainChangedNotification(builderForValue.build());
                return this;
            }
            /**
             * Merges into a notification already held; with none held it simply stores value.
             */
            public Builder mergeVirtualChainChangedNotification(Rpc.VirtualChainChangedNotificationMessage value) {
                copyOnWrite();
                instance.mergeVirtualChainChangedNotification(value);
                return this;
            }
            public Builder clearVirtualChainChangedNotification() {
                copyOnWrite();
                instance.clearVirtualChainChangedNotification();
                return this;
            }

            /**
             * Reads of the block response never copy, so calling them on a builder whose output is
             * shared costs nothing extra.
             */
            @Override
            public boolean hasGetBlockResponse() {
                return instance.hasGetBlockResponse();
            }
            @Override
            public Rpc.GetBlockResponseMessage getGetBlockResponse() {
                return instance.getGetBlockResponse();
            }
            public Builder setGetBlockResponse(Rpc.GetBlockResponseMessage value) {
                copyOnWrite();
                instance.setGetBlockResponse(value);
                return this;
            }
            /**
             * Passing a builder is shorthand for set(builderForValue.build()), with the same
             * snapshot timing.
             */
            public Builder setGetBlockResponse(Rpc.GetBlockResponseMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setGetBlockResponse(builderForValue.build());
                return this;
            }
            public Builder mergeGetBlockResponse(Rpc.GetBlockResponseMessage value) {
                copyOnWrite();
                instance.mergeGetBlockResponse(value);
                return this;
            }
            public Builder clearGetBlockResponse() {
                copyOnWrite();
                instance.clearGetBlockResponse();
                return this;
            }

            /**
             * Subnetwork response accessors follow the same delegate-to-instance pattern.
             */
            @Override
            public boolean hasGetSubnetworkResponse() {
                return instance.hasGetSubnetworkResponse();
            }
            @Override
            public Rpc.GetSubnetworkResponseMessage getGetSubnetworkResponse() {
                return instance.getGetSubnetworkResponse();
            }
            public Builder setGetSubnetworkResponse(Rpc.GetSubnetworkResponseMessage value) {
                copyOnWrite();
                instance.setGetSubnetworkResponse(value);
                return this;
            }
            public Builder setGetSubnetworkResponse(Rpc.GetSubnetworkResponseMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setGetSubnetworkResponse(builderForValue.build());
                return this;
            }
            public Builder mergeGetSubnetworkResponse(Rpc.GetSubnetworkResponseMessage value) {
                copyOnWrite();
                instance.mergeGetSubnetworkResponse(value);
                return this;
            }
            /**
             * Leaves the other fields of the builder untouched.
             */
            public Builder clearGetSubnetworkResponse() {
                copyOnWrite();
                instance.clearGetSubnetworkResponse();
                return this;
            }

            /**
             * Virtual chain response accessors: getters read, mutators copy first and then
             * delegate.
             */
            @Override
            public boolean hasGetVirtualChainFromBlockResponse() {
                return instance.hasGetVirtualChainFromBlockResponse();
            }
            @Override
            public Rpc.GetVirtualChainFromBlockResponseMessage getGetVirtualChainFromBlockResponse() {
                return instance.getGetVirtualChainFromBlockResponse();
            }
            public Builder setGetVirtualChainFromBlockResponse(Rpc.GetVirtualChainFromBlockResponseMessage value) {
                copyOnWrite();
                instance.setGetVirtualChainFromBlockResponse(value);
                return this;
            }
            public Builder setGetVirtualChainFromBlockResponse(Rpc.GetVirtualChainFromBlockResponseMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setGetVirtualChainFromBlockResponse(builderForValue.build());
                return this;
            }
            /**
             * Merge keeps fields of the held response that value leaves at their defaults.
             */
            public Builder mergeGetVirtualChainFromBlockResponse(Rpc.GetVirtualChainFromBlockResponseMessage value) {
                copyOnWrite();
                instance.mergeGetVirtualChainFromBlockResponse(value);
                return this;
            }
            public Builder clearGetVirtualChainFromBlockResponse() {
                copyOnWrite();
                instance.clearGetVirtualChainFromBlockResponse();
                return this;
            }

            /**
             * Blocks response: same presence and copy rules as the single-block response above.
             */
            @Override
            public boolean hasGetBlocksResponse() {
                return instance.hasGetBlocksResponse();
            }
            @Override
            public Rpc.GetBlocksResponseMessage getGetBlocksResponse() {
                return instance.getGetBlocksResponse();
            }
            public Builder setGetBlocksResponse(Rpc.GetBlocksResponseMessage value) {
                copyOnWrite();
                instance.setGetBlocksResponse(value);
                return this;
            }
            public Builder setGetBlocksResponse(Rpc.GetBlocksResponseMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setGetBlocksResponse(builderForValue.build());
                return this;
            }
            public Builder mergeGetBlocksResponse(Rpc.GetBlocksResponseMessage value) {
                copyOnWrite();
                instance.mergeGetBlocksResponse(value);
                return this;
            }
            public Builder clearGetBlocksResponse() {
                copyOnWrite();
                instance.clearGetBlocksResponse();
                return this;
            }

            /**
             * Block count response: get returns the default instance when unset, so check has
             * first if presence matters.
             */
            @Override
            public boolean hasGetBlockCountResponse() {
                return instance.hasGetBlockCountResponse();
            }
            @Override
            public Rpc.GetBlockCountResponseMessage getGetBlockCountResponse() {
                return instance.getGetBlockCountResponse();
            }
            public Builder setGetBlockCountResponse(Rpc.GetBlockCountResponseMessage value) {
                copyOnWrite();
                instance.setGetBlockCountResponse(value);
                return this;
            }
            public Builder setGetBlockCountResponse(Rpc.GetBlockCountResponseMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setGetBlockCountResponse(builderForValue.build());
                return this;
            }
            public Builder mergeGetBlockCountResponse(Rpc.GetBlockCountResponseMessage value) {
                copyOnWrite();
                instance.mergeGetBlockCountResponse(value);
                return this;
            }
            public Builder clearGetBlockCountResponse() {
                copyOnWrite();
                instance.clearGetBlockCountResponse();
                return this;
            }

            /**
             * DAG info response accessors follow the same pattern; every mutator returns this for
             * chaining.
             */
            @Override
            public boolean hasGetBlockDagInfoResponse() {
                return instance.hasGetBlockDagInfoResponse();
            }
            @Override
            public Rpc.GetBlockDagInfoResponseMessage getGetBlockDagInfoResponse() {
                return instance.getGetBlockDagInfoResponse();
            }
            public Builder setGetBlockDagInfoResponse(Rpc.GetBlockDagInfoResponseMessage value) {
                copyOnWrite();
                instance.setGetBlockDagInfoResponse(value);
                return this;
            }
            public Builder setGetBlockDagInfoResponse(Rpc.GetBlockDagInfoResponseMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setGetBlockDagInfoResponse(builderForValue.build());
                return this;
            }
            public Builder mergeGetBlockDagInfoResponse(Rpc.GetBlockDagInfoResponseMessage value) {
                copyOnWrite();
                instance.mergeGetBlockDagInfoResponse(value);
                return this;
            }
            public Builder clearGetBlockDagInfoResponse() {
                copyOnWrite();
                instance.clearGetBlockDagInfoResponse();
                return this;
            }

            /**
             * Finality conflict resolution response: set replaces and merge combines, both after
             * copyOnWrite.
             */
            @Override
            public boolean hasResolveFinalityConflictResponse() {
                return instance.hasResolveFinalityConflictResponse();
            }
            @Override
            public Rpc.ResolveFinalityConflictResponseMessage getResolveFinalityConflictResponse() {
                return instance.getResolveFinalityConflictResponse();
            }
            public Builder setResolveFinalityConflictResponse(Rpc.ResolveFinalityConflictResponseMessage value) {
                copyOnWrite();
                instance.setResolveFinalityConflictResponse(value);
                return this;
            }
            public Builder setResolveFinalityConflictResponse(Rpc.ResolveFinalityConflictResponseMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setResolveFinalityConflictResponse(builderForValue.build());
                return this;
            }
            public Builder mergeResolveFinalityConflictResponse(Rpc.ResolveFinalityConflictResponseMessage value) {
                copyOnWrite();
                instance.mergeResolveFinalityConflictResponse(value);
                return this;
            }
            public Builder clearResolveFinalityConflictResponse() {
                copyOnWrite();
                instance.clearResolveFinalityConflictResponse();
                return this;
            }

            /**
             * Finality conflict notify response accessors follow the same pattern.
             */
            @Override
            public boolean hasNotifyFinalityConflictResponse() {
                return instance.hasNotifyFinalityConflictResponse();
            }
            @Override
            public Rpc.NotifyFinalityConflictResponseMessage getNotifyFinalityConflictResponse() {
                return instance.getNotifyFinalityConflictResponse();
            }
            public Builder setNotifyFinalityConflictResponse(Rpc.NotifyFinalityConflictResponseMessage value) {
                copyOnWrite();
                instance.setNotifyFinalityConflictResponse(value);
                return this;
            }
            public Builder setNotifyFinalityConflictResponse(Rpc.NotifyFinalityConflictResponseMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setNotifyFinalityConflictResponse(builderForValue.build());
                return this;
            }
            public Builder mergeNotifyFinalityConflictResponse(Rpc.NotifyFinalityConflictResponseMessage value) {
                copyOnWrite();
                instance.mergeNotifyFinalityConflictResponse(value);
                return this;
            }
            public Builder clearNotifyFinalityConflictResponse() {
                copyOnWrite();
                instance.clearNotifyFinalityConflictResponse();
                return this;
            }

            /**
             * The conflict notification accessors keep the same rules.
             */
            @Override
            public boolean hasFinalityConflictNotification() {
                return instance.hasFinalityConflictNotification();
            }
            @Override
            public Rpc.FinalityConflictNotificationMessage getFinalityConflictNotification() {
                return instance.getFinalityConflictNotification();
            }
            public Builder setFinalityConflictNotification(Rpc.FinalityConflictNotificationMessage value) {
                copyOnWrite();
                instance.setFinalityConflictNotification(value);
                return this;
            }
            public Builder setFinalityConflictNotification(Rpc.FinalityConflictNotificationMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setFinalityConflictNotification(builderForValue.build());
                return this;
            }
            public Builder mergeFinalityConflictNotification(Rpc.FinalityConflictNotificationMessage value) {
                copyOnWrite();
                instance.mergeFinalityConflictNotification(value);
                return this;
            }
            public Builder clearFinalityConflictNotification() {
                copyOnWrite();
                instance.clearFinalityConflictNotification();
                return this;
            }

            /**
             * Resolved-notification accessors work the same way as the conflict notification
             * above.
             */
            @Override
            public boolean hasFinalityConflictResolvedNotification() {
                return instance.hasFinalityConflictResolvedNotification();
            }
            @Override
            public Rpc.FinalityConflictResolvedNotificationMessage getFinalityConflictResolvedNotification() {
                return instance.getFinalityConflictResolvedNotification();
            }
            public Builder setFinalityConflictResolvedNotification(Rpc.FinalityConflictResolvedNotificationMessage value) {
                copyOnWrite();
                instance.setFinalityConflictResolvedNotification(value);
                return this;
            }
            /**
             * The snapshot taken here is independent of builderForValue from then on.
             */
            public Builder setFinalityConflictResolvedNotification(Rpc.FinalityConflictResolvedNotificationMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setFinalityConflictResolvedNotification(builderForValue.build());
                return this;
            }
            public Builder mergeFinalityConflictResolvedNotification(Rpc.FinalityConflictResolvedNotificationMessage value) {
                copyOnWrite();
                instance.mergeFinalityConflictResolvedNotification(value);
                return this;
            }
            public Builder clearFinalityConflictResolvedNotification() {
                copyOnWrite();
                instance.clearFinalityConflictResolvedNotification();
                return this;
            }

            /**
             * Mempool entries response: reads never copy; every write copies first.
             */
            @Override
            public boolean hasGetMempoolEntriesResponse() {
                return instance.hasGetMempoolEntriesResponse();
            }
            @Override
            public Rpc.GetMempoolEntriesResponseMessage getGetMempoolEntriesResponse() {
                return instance.getGetMempoolEntriesResponse();
            }
            public Builder setGetMempoolEntriesResponse(Rpc.GetMempoolEntriesResponseMessage value) {
                copyOnWrite();
                instance.setGetMempoolEntriesResponse(value);
                return this;
            }
            public Builder setGetMempoolEntriesResponse(Rpc.GetMempoolEntriesResponseMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setGetMempoolEntriesResponse(builderForValue.build());
                return this;
            }
            public Builder mergeGetMempoolEntriesResponse(Rpc.GetMempoolEntriesResponseMessage value) {
                copyOnWrite();
                instance.mergeGetMempoolEntriesResponse(value);
                return this;
            }
            public Builder clearGetMempoolEntriesResponse() {
                copyOnWrite();
                instance.clearGetMempoolEntriesResponse();
                return this;
            }

            /**
             * Shutdown response accessors follow the same pattern.
             */
            @Override
            public boolean hasShutdownResponse() {
                return instance.hasShutdownResponse();
            }
            @Override
            public Rpc.ShutdownResponseMessage getShutdownResponse() {
                return instance.getShutdownResponse();
            }
            public Builder setShutdownResponse(Rpc.ShutdownResponseMessage value) {
                copyOnWrite();
                instance.setShutdownResponse(value);
                return this;
            }
            public Builder setShutdownResponse(Rpc.ShutdownResponseMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setShutdownResponse(builderForValue.build());
                return this;
            }
            public Builder mergeShutdownResponse(Rpc.ShutdownResponseMessage value) {
                copyOnWrite();
                instance.mergeShutdownResponse(value);
                return this;
            }
            public Builder clearShutdownResponse() {
                copyOnWrite();
                instance.clearShutdownResponse();
                return this;
            }

            /**
             * Headers response accessors follow the same pattern.
             */
            @Override
            public boolean hasGetHeadersResponse() {
                return instance.hasGetHeadersResponse();
            }
            @Override
            public Rpc.GetHeadersResponseMessage getGetHeadersResponse() {
                return instance.getGetHeadersResponse();
            }
            public Builder setGetHeadersResponse(Rpc.GetHeadersResponseMessage value) {
                copyOnWrite();
                instance.setGetHeadersResponse(value);
                return this;
            }
            public Builder setGetHeadersResponse(Rpc.GetHeadersResponseMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setGetHeadersResponse(builderForValue.build());
                return this;
            }
            public Builder mergeGetHeadersResponse(Rpc.GetHeadersResponseMessage value) {
                copyOnWrite();
                instance.mergeGetHeadersResponse(value);
                return this;
            }
            public Builder clearGetHeadersResponse() {
                copyOnWrite();
                instance.clearGetHeadersResponse();
                return this;
            }

            /**
             * UTXO notify response: has tells whether a response is set, even if that response is
             * empty.
             */
            @Override
            public boolean hasNotifyUtxosChangedResponse() {
                return instance.hasNotifyUtxosChangedResponse();
            }
            @Override
            public Rpc.NotifyUtxosChangedResponseMessage getNotifyUtxosChangedResponse() {
                return instance.getNotifyUtxosChangedResponse();
            }
            public Builder setNotifyUtxosChangedResponse(Rpc.NotifyUtxosChangedResponseMessage value) {
                copyOnWrite();
                instance.setNotifyUtxosChangedResponse(value);
                return this;
            }
            public Builder setNotifyUtxosChangedResponse(Rpc.NotifyUtxosChangedResponseMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setNotifyUtxosChangedResponse(builderForValue.build());
                return this;
            }
            public Builder mergeNotifyUtxosChangedResponse(Rpc.NotifyUtxosChangedResponseMessage value) {
                copyOnWrite();
                instance.mergeNotifyUtxosChangedResponse(value);
                return this;
            }
            public Builder clearNotifyUtxosChangedResponse() {
                copyOnWrite();
                instance.clearNotifyUtxosChangedResponse();
                return this;
            }

            /**
             * UTXO change notification: reads delegate to instance.
             */
            @Override
            public boolean hasUtxosChangedNotification() {
                return instance.hasUtxosChangedNotification();
            }
            @Override
            public Rpc.UtxosChangedNotificationMessage getUtxosChangedNotification() {
                return instance.getUtxosChangedNotification();
            }
            /**
             * Replaces the held notification after copyOnWrite, like the other setters.
             */
            public Builder setUtxosChangedNotification(Rpc.UtxosChangedNotificationMessage value) {
                copyOnWrite();
                instance.setUtxosChangedNotification(value);
                return this;
            }
            // @@protoc_insertion_point(builder_scope:raldelor.KaspadResponse)
        }
    }
}
