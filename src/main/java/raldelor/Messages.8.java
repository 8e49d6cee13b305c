package raldelor;
import com.google.protobuf.GeneratedMessageLite;

public final class Messages {

    /**
     * Message type on the protobuf lite runtime. A built message is not changed afterwards; all
     * edits go through Builder, which works on its own private KaspadResponse and hands it out
     * from build().
     */
    public static final class KaspadResponse extends GeneratedMessageLite<KaspadResponse, KaspadResponse.Builder>
            implements KaspadResponseOrBuilder {

        // Each mutator copies the shared instance before writing, then forwards to the message.
        public static final class Builder extends
                GeneratedMessageLite.Builder<
                        KaspadResponse, Builder> implements
                KaspadResponseOrBuilder {

            /**
             * builderForValue.build() runs at call time, so later edits to builderForValue do not
             * reach this response. The argument is evaluated after copyOnWrite(), so if build()
             * throws, the copy has been made but the field keeps its old value.
             */
            public Builder setUtxosChangedNotification(
                    Rpc.UtxosChangedNotificationMessage.Builder builderForValue) {
                // copyOnWrite() has to come before the write. Without it, a message already
                // returned by build() could share this instance and would see the change.
                copyOnWrite();
                instance.setUtxosChangedNotification(builderForValue.build());
                return this;
            }

            /**
             * Unlike the setters, this passes value to the message's own merge instead of
             * replacing the field outright. How the old and new contents combine is decided there,
             * not in the builder.
             */
            public Builder mergeUtxosChangedNotification(Rpc.UtxosChangedNotificationMessage value) {
                copyOnWrite();
                instance.mergeUtxosChangedNotification(value);
                return this;
            }

            /**
             * Removing a field is also a write, so clearing copies first just like set and merge
             * do.
             */
            public Builder clearUtxosChangedNotification() {
                copyOnWrite();
                instance.clearUtxosChangedNotification();
                return this;
            }

            /**
             * Read-only calls go straight to the instance without copyOnWrite(). A read therefore
             * never detaches the builder from a message it has already built, and reading
             * repeatedly costs no copies.
             */
            public boolean hasGetUtxosByAddressesResponse() {
                return instance.hasGetUtxosByAddressesResponse();
            }

            /**
             * Returns what the builder holds right now, including every earlier set, merge or
             * clear on this builder. For an unset message field, protobuf getters return the
             * type's default instance rather than null, so use the matching has method to tell
             * "unset" from "set to defaults".
             */
            public Rpc.GetUtxosByAddressesResponseMessage getGetUtxosByAddressesResponse() {
                return instance.getGetUtxosByAddressesResponse();
            }

            /**
             * Replaces whatever this field held before. Use the merge variant to combine with the
             * existing value instead.
             */
            public Builder setGetUtxosByAddressesResponse(Rpc.GetUtxosByAddressesResponseMessage value) {
                copyOnWrite();
                instance.setGetUtxosByAddressesResponse(value);
                return this;
            }

            /**
             * Same snapshot rule as the other builder-taking setters: the nested builder is built
             * once, here. Reusing it afterwards to build another response does not alter this one.
             */
            public Builder setGetUtxosByAddressesResponse(
                    Rpc.GetUtxosByAddressesResponseMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setGetUtxosByAddressesResponse(builderForValue.build());
                return this;
            }

            /**
             * Runs copyOnWrite() even when value would change nothing, so a merge always leaves
             * this builder on its own copy.
             */
            public Builder mergeGetUtxosByAddressesResponse(Rpc.GetUtxosByAddressesResponseMessage value) {
                copyOnWrite();
                instance.mergeGetUtxosByAddressesResponse(value);
                return this;
            }

            /**
             * After this call, hasGetUtxosByAddressesResponse() reports false and the getter falls
             * back to the default instance.
             */
            public Builder clearGetUtxosByAddressesResponse() {
                copyOnWrite();
                instance.clearGetUtxosByAddressesResponse();
                return this;
            }

            /**
             * Does not copy, so checking a field between build() calls leaves the built message
             * and this builder sharing state until the next mutator runs.
             */
            public boolean hasGetSinkBlueScoreResponse() {
                return instance.hasGetSinkBlueScoreResponse();
            }

            public Rpc.GetSinkBlueScoreResponseMessage getGetSinkBlueScoreResponse() {
                return instance.getGetSinkBlueScoreResponse();
            }

            /**
             * Every mutator returns this so calls can chain. Within one chain, a later call on the
             * same field overrides an earlier one, because each call rewrites the same instance in
             * order.
             */
            public Builder setGetSinkBlueScoreResponse(Rpc.GetSinkBlueScoreResponseMessage value) {
                copyOnWrite();
                instance.setGetSinkBlueScoreResponse(value);
                return this;
            }

            public Builder setGetSinkBlueScoreResponse(
                    Rpc.GetSinkBlueScoreResponseMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setGetSinkBlueScoreResponse(builderForValue.build());
                return this;
            }

            public Builder mergeGetSinkBlueScoreResponse(Rpc.GetSinkBlueScoreResponseMessage value) {
                copyOnWrite();
                instance.mergeGetSinkBlueScoreResponse(value);
                return this;
            }

            public Builder clearGetSinkBlueScoreResponse() {
                copyOnWrite();
                instance.clearGetSinkBlueScoreResponse();
                return this;
            }

            public boolean hasNotifySinkBlueScoreChangedResponse() {
                return instance.hasNotifySinkBlueScoreChangedResponse();
            }

            public Rpc.NotifySinkBlueScoreChangedResponseMessage getNotifySinkBlueScoreChangedResponse() {
                return instance.getNotifySinkBlueScoreChangedResponse();
            }

            /**
             * Like the other setters, this writes only to the builder's instance. Nothing outside
             * the builder sees the new value until build() is called again.
             */
            public Builder setNotifySinkBlueScoreChangedResponse(Rpc.NotifySinkBlueScoreChangedResponseMessage value) {
                copyOnWrite();
                instance.setNotifySinkBlueScoreChangedResponse(value);
                return this;
            }

            public Builder setNotifySinkBlueScoreChangedResponse(
                    Rpc.NotifySinkBlueScoreChangedResponseMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setNotifySinkBlueScoreChangedResponse(builderForValue.build());
                return this;
            }

            /**
             * Merge and set go through the same copyOnWrite() step, so mixing them on one builder
             * keeps the same copy rules.
             */
            public Builder mergeNotifySinkBlueScoreChangedResponse(Rpc.NotifySinkBlueScoreChangedResponseMessage value) {
                copyOnWrite();
                instance.mergeNotifySinkBlueScoreChangedResponse(value);
                return this;
            }

            public Builder clearNotifySinkBlueScoreChangedResponse() {
                copyOnWrite();
                instance.clearNotifySinkBlueScoreChangedResponse();
                return this;
            }

            public boolean hasSinkBlueScoreChangedNotification() {
                return instance.hasSinkBlueScoreChangedNotification();
            }

            public Rpc.SinkBlueScoreChangedNotificationMessage getSinkBlueScoreChangedNotification() {
                return instance.getSinkBlueScoreChangedNotification();
            }

            /**
             * If build() was called before this set, the earlier result keeps its old
             * notification. Only messages built afterwards carry the new one.
             */
            public Builder setSinkBlueScoreChangedNotification(Rpc.SinkBlueScoreChangedNotificationMessage value) {
                copyOnWrite();
                instance.setSinkBlueScoreChangedNotification(value);
                return this;
            }

            public Builder setSinkBlueScoreChangedNotification(
                    Rpc.SinkBlueScoreChangedNotificationMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setSinkBlueScoreChangedNotification(builderForValue.build());
                return this;
            }

            public Builder mergeSinkBlueScoreChangedNotification(Rpc.SinkBlueScoreChangedNotificationMessage value) {
                copyOnWrite();
                instance.mergeSinkBlueScoreChangedNotification(value);
                return this;
            }

            public Builder clearSinkBlueScoreChangedNotification() {
                copyOnWrite();
                instance.clearSinkBlueScoreChangedNotification();
                return this;
            }

            public boolean hasBanResponse() {
                return instance.hasBanResponse();
            }

            public Rpc.BanResponseMessage getBanResponse() {
                return instance.getBanResponse();
            }

            /**
             * Each overload pair differs only in how the value arrives, as a finished message or
             * as a builder that is built on the spot. Both end in the same instance setter.
             */
            public Builder setBanResponse(Rpc.BanResponseMessage value) {
                copyOnWrite();
                instance.setBanResponse(value);
                return this;
            }

            public Builder setBanResponse(
                    Rpc.BanResponseMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setBanResponse(builderForValue.build());
                return this;
            }

            public Builder mergeBanResponse(Rpc.BanResponseMessage value) {
                copyOnWrite();
                instance.mergeBanResponse(value);
                return this;
            }

            public Builder clearBanResponse() {
                copyOnWrite();
                instance.clearBanResponse();
                return this;
            }

            public boolean hasUnbanResponse() {
                return instance.hasUnbanResponse();
            }

            public Rpc.UnbanResponseMessage getUnbanResponse() {
                return instance.getUnbanResponse();
            }

            public Builder setUnbanResponse(Rpc.UnbanResponseMessage value) {
                copyOnWrite();
                instance.setUnbanResponse(value);
                return this;
            }

            public Builder setUnbanResponse(
                    Rpc.UnbanResponseMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setUnbanResponse(builderForValue.build());
                return this;
            }

            public Builder mergeUnbanResponse(Rpc.UnbanResponseMessage value) {
                copyOnWrite();
                instance.mergeUnbanResponse(value);
                return this;
            }

            public Builder clearUnbanResponse() {
                copyOnWrite();
                instance.clearUnbanResponse();
                return this;
            }

            public boolean hasGetInfoResponse() {
                return instance.hasGetInfoResponse();
            }

            public Rpc.GetInfoResponseMessage getGetInfoResponse() {
                return instance.getGetInfoResponse();
            }

            public Builder setGetInfoResponse(Rpc.GetInfoResponseMessage value) {
                copyOnWrite();
                instance.setGetInfoResponse(value);
                return this;
            }

            public Builder setGetInfoResponse(
                    Rpc.GetInfoResponseMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setGetInfoResponse(builderForValue.build());
                return this;
            }

            public Builder mergeGetInfoResponse(Rpc.GetInfoResponseMessage value) {
                copyOnWrite();
                instance.mergeGetInfoResponse(value);
                return this;
            }

            public Builder clearGetInfoResponse() {
                copyOnWrite();
                instance.clearGetInfoResponse();
                return this;
            }

            /**
             * The has and get pair for a field reads the same instance, so both reflect the same
             * builder state when called without a mutator in between.
             */
            public boolean hasStopNotifyingUtxosChangedResponse() {
                return instance.hasStopNotifyingUtxosChangedResponse();
            }

            public Rpc.StopNotifyingUtxosChangedResponseMessage getStopNotifyingUtxosChangedResponse() {
                return instance.getStopNotifyingUtxosChangedResponse();
            }

            public Builder setStopNotifyingUtxosChangedResponse(Rpc.StopNotifyingUtxosChangedResponseMessage value) {
                copyOnWrite();
                instance.setStopNotifyingUtxosChangedResponse(value);
                return this;
            }

            public Builder setStopNotifyingUtxosChangedResponse(
                    Rpc.StopNotifyingUtxosChangedResponseMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setStopNotifyingUtxosChangedResponse(builderForValue.build());
                return this;
            }

            public Builder mergeStopNotifyingUtxosChangedResponse(Rpc.StopNotifyingUtxosChangedResponseMessage value) {
                copyOnWrite();
                instance.mergeStopNotifyingUtxosChangedResponse(value);
                return this;
            }

            public Builder clearStopNotifyingUtxosChangedResponse() {
                copyOnWrite();
                instance.clearStopNotifyingUtxosChangedResponse();
                return this;
            }

            public boolean hasNotifyPruningPointUtxoSetOverrideResponse() {
                return instance.hasNotifyPruningPointUtxoSetOverrideResponse();
            }

            public Rpc.NotifyPruningPointUtxoSetOverrideResponseMessage getNotifyPruningPointUtxoSetOverrideResponse() {
                return instance.getNotifyPruningPointUtxoSetOverrideResponse();
            }

            public Builder setNotifyPruningPointUtxoSetOverrideResponse(Rpc.NotifyPruningPointUtxoSetOverrideResponseMessage value) {
                copyOnWrite();
                instance.setNotifyPruningPointUtxoSetOverrideResponse(value);
                return this;
            }

            public Builder setNotifyPruningPointUtxoSetOverrideResponse(
                    Rpc.NotifyPruningPointUtxoSetOverrideResponseMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setNotifyPruningPointUtxoSetOverrideResponse(builderForValue.build());
                return this;
            }

            public Builder mergeNotifyPruningPointUtxoSetOverrideResponse(Rpc.NotifyPruningPointUtxoSetOverrideResponseMessage value) {
                copyOnWrite();
                instance.mergeNotifyPruningPointUtxoSetOverrideResponse(value);
                return this;
            }

            public Builder clearNotifyPruningPointUtxoSetOverrideResponse() {
                copyOnWrite();
                instance.clearNotifyPruningPointUtxoSetOverrideResponse();
                return this;
            }

            public boolean hasPruningPointUtxoSetOverrideNotification() {
                return instance.hasPruningPointUtxoSetOverrideNotification();
            }

            public Rpc.PruningPointUtxoSetOverrideNotificationMessage getPruningPointUtxoSetOverrideNotification() {
                return instance.getPruningPointUtxoSetOverrideNotification();
            }

            public Builder setPruningPointUtxoSetOverrideNotification(Rpc.PruningPointUtxoSetOverrideNotificationMessage value) {
                copyOnWrite();
                instance.setPruningPointUtxoSetOverrideNotification(value);
                return this;
            }

            public Builder setPruningPointUtxoSetOverrideNotification(
                    Rpc.PruningPointUtxoSetOverrideNotificationMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setPruningPointUtxoSetOverrideNotification(builderForValue.build());
                return this;
            }

            public Builder mergePruningPointUtxoSetOverrideNotification(Rpc.PruningPointUtxoSetOverrideNotificationMessage value) {
                copyOnWrite();
                instance.mergePruningPointUtxoSetOverrideNotification(value);
                return this;
            }

            public Builder clearPruningPointUtxoSetOverrideNotification() {
                copyOnWrite();
                instance.clearPruningPointUtxoSetOverrideNotification();
                return this;
            }

            public boolean hasStopNotifyingPruningPointUtxoSetOverrideResponse() {
                return instance.hasStopNotifyingPruningPointUtxoSetOverrideResponse();
            }

            public Rpc.StopNotifyingPruningPointUtxoSetOverrideResponseMessage getStopNotifyingPruningPointUtxoSetOverrideResponse() {
                return instance.getStopNotifyingPruningPointUtxoSetOverrideResponse();
            }

            public Builder setStopNotifyingPruningPointUtxoSetOverrideResponse(Rpc.StopNotifyingPruningPointUtxoSetOverrideResponseMessage value) {
                copyOnWrite();
                instance.setStopNotifyingPruningPointUtxoSetOverrideResponse(value);
                return this;
            }

            public Builder setStopNotifyingPruningPointUtxoSetOverrideResponse(
                    Rpc.StopNotifyingPruningPointUtxoSetOverrideResponseMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setStopNotifyingPruningPointUtxoSetOverrideResponse(builderForValue.build());
                return this;
            }

            public Builder mergeStopNotifyingPruningPointUtxoSetOverrideResponse(Rpc.StopNotifyingPruningPointUtxoSetOverrideResponseMessage value) {
                copyOnWrite();
                instance.mergeStopNotifyingPruningPointUtxoSetOverrideResponse(value);
                return this;
            }

            public Builder clearStopNotifyingPruningPointUtxoSetOverrideResponse() {
                copyOnWrite();
                instance.clearStopNotifyingPruningPointUtxoSetOverrideResponse();
                return this;
            }

            public boolean hasEstimateNetworkHashesPerSecondResponse() {
                return instance.hasEstimateNetworkHashesPerSecondResponse();
            }

            public Rpc.EstimateNetworkHashesPerSecondResponseMessage getEstimateNetworkHashesPerSecondResponse() {
                return instance.getEstimateNetworkHashesPerSecondResponse();
            }

            /**
             * Setting a field from a freshly built value still copies first, because the builder
             * may be sharing its instance with an earlier build() result.
             */
            public Builder setEstimateNetworkHashesPerSecondResponse(Rpc.EstimateNetworkHashesPerSecondResponseMessage value) {
                copyOnWrite();
                instance.setEstimateNetworkHashesPerSecondResponse(value);
                return this;
            }

            public Builder setEstimateNetworkHashesPerSecondResponse(
                    Rpc.EstimateNetworkHashesPerSecondResponseMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setEstimateNetworkHashesPerSecondResponse(builderForValue.build());
                return this;
            }

            public Builder mergeEstimateNetworkHashesPerSecondResponse(Rpc.EstimateNetworkHashesPerSecondResponseMessage value) {
                copyOnWrite();
                instance.mergeEstimateNetworkHashesPerSecondResponse(value);
                return this;
            }

            public Builder clearEstimateNetworkHashesPerSecondResponse() {
                copyOnWrite();
                instance.clearEstimateNetworkHashesPerSecondResponse();
                return this;
            }

            public boolean hasNotifyVirtualDaaScoreChangedResponse() {
                return instance.hasNotifyVirtualDaaScoreChangedResponse();
            }

            public Rpc.NotifyVirtualDaaScoreChangedResponseMessage getNotifyVirtualDaaScoreChangedResponse() {
                return instance.getNotifyVirtualDaaScoreChangedResponse();
            }

            public Builder setNotifyVirtualDaaScoreChangedResponse(Rpc.NotifyVirtualDaaScoreChangedResponseMessage value) {
                copyOnWrite();
                instance.setNotifyVirtualDaaScoreChangedResponse(value);
                return this;
            }

            public Builder setNotifyVirtualDaaScoreChangedResponse(
                    Rpc.NotifyVirtualDaaScoreChangedResponseMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setNotifyVirtualDaaScoreChangedResponse(builderForValue.build());
                return this;
            }

            public Builder mergeNotifyVirtualDaaScoreChangedResponse(Rpc.NotifyVirtualDaaScoreChangedResponseMessage value) {
                copyOnWrite();
                instance.mergeNotifyVirtualDaaScoreChangedResponse(value);
                return this;
            }

            public Builder clearNotifyVirtualDaaScoreChangedResponse() {
                copyOnWrite();
                instance.clearNotifyVirtualDaaScoreChangedResponse();
                return this;
            }

            public boolean hasVirtualDaaScoreChangedNotification() {
                return instance.hasVirtualDaaScoreChangedNotification();
            }

            public Rpc.VirtualDaaScoreChangedNotificationMessage getVirtualDaaScoreChangedNotification() {
                return instance.getVirtualDaaScoreChangedNotification();
            }

            public Builder setVirtualDaaScoreChangedNotification(Rpc.VirtualDaaScoreChangedNotificationMessage value) {
                copyOnWrite();
                instance.setVirtualDaaScoreChangedNotification(value);
                return this;
            }

            public Builder setVirtualDaaScoreChangedNotification(
                    Rpc.VirtualDaaScoreChangedNotificationMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setVirtualDaaScoreChangedNotification(builderForValue.build());
                return this;
            }

            public Builder mergeVirtualDaaScoreChangedNotification(Rpc.VirtualDaaScoreChangedNotificationMessage value) {
                copyOnWrite();
                instance.mergeVirtualDaaScoreChangedNotification(value);
                return this;
            }

            public Builder clearVirtualDaaScoreChangedNotification() {
                copyOnWrite();
                instance.clearVirtualDaaScoreChangedNotification();
                return this;
            }

            public boolean hasGetBalanceByAddressResponse() {
                return instance.hasGetBalanceByAddressResponse();
            }

            public Rpc.GetBalanceByAddressResponseMessage getGetBalanceByAddressResponse() {
                return instance.getGetBalanceByAddressResponse();
            }

            public Builder setGetBalanceByAddressResponse(Rpc.GetBalanceByAddressResponseMessage value) {
                copyOnWrite();
                instance.setGetBalanceByAddressResponse(value);
                return this;
            }

            public Builder setGetBalanceByAddressResponse(
                    Rpc.GetBalanceByAddressResponseMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setGetBalanceByAddressResponse(builderForValue.build());
                return this;
            }

            public Builder mergeGetBalanceByAddressResponse(Rpc.GetBalanceByAddressResponseMessage value) {
                copyOnWrite();
                instance.mergeGetBalanceByAddressResponse(value);
                return this;
            }

            public Builder clearGetBalanceByAddressResponse() {
                copyOnWrite();
                instance.clearGetBalanceByAddressResponse();
                return this;
            }

            public boolean hasGetBalancesByAddressesResponse() {
                return instance.hasGetBalancesByAddressesResponse();
            }

            public Rpc.GetBalancesByAddressesResponseMessage getGetBalancesByAddressesResponse() {
                return instance.getGetBalancesByAddressesResponse();
            }

            /**
             * Follows the same copy-then-forward order as every other mutator in this builder.
             * Dropping copyOnWrite() here would let earlier built responses change.
             */
            public Builder setGetBalancesByAddressesResponse(Rpc.GetBalancesByAddressesResponseMessage value) {
                copyOnWrite();
                instance.setGetBalancesByAddressesResponse(value);
                return this;
            }

        }

    }
}
