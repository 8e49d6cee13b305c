package raldelor;
import com.google.protobuf.GeneratedMessageLite;

/**
 * Holder for generated message types. It is final, and only its nested classes are used.
 */
public final class Messages {

    /**
     * Message type that is assembled only through the nested Builder. GeneratedMessageLite
     * supplies parsing and serialization. Both this class and its Builder implement
     * KaspadRequestOrBuilder, so read-only code can take either one without forcing a build.
     */
    public static final class KaspadRequest extends
            GeneratedMessageLite<
                    KaspadRequest, KaspadRequest.Builder> implements
            KaspadRequestOrBuilder {

        /**
         * This is a thin mutable front over the KaspadRequest held in instance. Every mutator
         * takes the same three steps: call copyOnWrite, delegate to the instance method of the
         * same name, then return this so calls can be chained. Reads delegate directly. Keep that
         * order when adding fields, because a mutator that skips the first step writes into shared
         * state.
         */
        public static final class Builder extends
                GeneratedMessageLite.Builder<
                        KaspadRequest, KaspadRequest.Builder> implements
                KaspadRequestOrBuilder {

            /**
             * Unlike set, merge combines value with whatever the field already holds, following
             * protobuf merge rules, rather than replacing it outright. Use set when the previous
             * contents must not survive.
             */
            public Builder mergeNotifyUtxosChangedRequest(Rpc.NotifyUtxosChangedRequestMessage value) {
                // This must run before any write to instance. The wrapped message may already have
                // been handed out by build(), and copyOnWrite gives this builder its own copy
                // first so that a message someone else holds never changes under them. Without
                // this call, a later set, merge or clear would visibly alter messages that were
                // already built.
                copyOnWrite();
                instance.mergeNotifyUtxosChangedRequest(value);
                return this;
            }

            /**
             * Clearing is a mutation, so it copies first like every other writer. Under protobuf
             * semantics the field returns to its unset state, and the matching has method then
             * reports false.
             */
            public Builder clearNotifyUtxosChangedRequest() {
                copyOnWrite();
                instance.clearNotifyUtxosChangedRequest();
                return this;
            }

            /**
             * Reads skip copyOnWrite because they change nothing. They report the wrapped instance
             * as it stands after the last mutation made through this builder.
             */
            @Override
            public boolean hasGetUtxosByAddressesRequest() {
                // Use the has method to tell an unset field from one set to an empty message.
                // Under protobuf conventions, the get method returns a default instance for an
                // unset message field, so its result alone cannot make that distinction.
                return instance.hasGetUtxosByAddressesRequest();
            }

            /**
             * This getter comes from KaspadRequestOrBuilder. Code typed to that interface can
             * inspect a request that is still under construction without building it first.
             */
            @Override
            public Rpc.GetUtxosByAddressesRequestMessage getGetUtxosByAddressesRequest() {
                return instance.getGetUtxosByAddressesRequest();
            }

            /**
             * Takes a finished message. The overload that takes a builder builds it first and then
             * follows this same path.
             */
            public Builder setGetUtxosByAddressesRequest(Rpc.GetUtxosByAddressesRequestMessage value) {
                copyOnWrite();
                instance.setGetUtxosByAddressesRequest(value);
                return this;
            }

            public Builder setGetUtxosByAddressesRequest(
                    Rpc.GetUtxosByAddressesRequestMessage.Builder builderForValue) {
                copyOnWrite();
                // Calling build() here freezes the nested builder's current state into a message.
                // Changes made to builderForValue after this call do not reach this request. Call
                // the setter again to pick them up.
                instance.setGetUtxosByAddressesRequest(builderForValue.build());
                return this;
            }

            public Builder mergeGetUtxosByAddressesRequest(Rpc.GetUtxosByAddressesRequestMessage value) {
                copyOnWrite();
                instance.mergeGetUtxosByAddressesRequest(value);
                return this;
            }

            public Builder clearGetUtxosByAddressesRequest() {
                copyOnWrite();
                instance.clearGetUtxosByAddressesRequest();
                return this;
            }

            @Override
            public boolean hasGetSinkBlueScoreRequest() {
                return instance.hasGetSinkBlueScoreRequest();
            }

            @Override
            public Rpc.GetSinkBlueScoreRequestMessage getGetSinkBlueScoreRequest() {
                return instance.getGetSinkBlueScoreRequest();
            }

            public Builder setGetSinkBlueScoreRequest(Rpc.GetSinkBlueScoreRequestMessage value) {
                copyOnWrite();
                instance.setGetSinkBlueScoreRequest(value);
                return this;
            }

            public Builder setGetSinkBlueScoreRequest(
                    Rpc.GetSinkBlueScoreRequestMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setGetSinkBlueScoreRequest(builderForValue.build());
                return this;
            }

            public Builder mergeGetSinkBlueScoreRequest(Rpc.GetSinkBlueScoreRequestMessage value) {
                copyOnWrite();
                instance.mergeGetSinkBlueScoreRequest(value);
                return this;
            }

            public Builder clearGetSinkBlueScoreRequest() {
                copyOnWrite();
                instance.clearGetSinkBlueScoreRequest();
                return this;
            }

            @Override
            public boolean hasNotifySinkBlueScoreChangedRequest() {
                return instance.hasNotifySinkBlueScoreChangedRequest();
            }

            @Override
            public Rpc.NotifySinkBlueScoreChangedRequestMessage getNotifySinkBlueScoreChangedRequest() {
                return instance.getNotifySinkBlueScoreChangedRequest();
            }

            public Builder setNotifySinkBlueScoreChangedRequest(Rpc.NotifySinkBlueScoreChangedRequestMessage value) {
                copyOnWrite();
                instance.setNotifySinkBlueScoreChangedRequest(value);
                return this;
            }

            public Builder setNotifySinkBlueScoreChangedRequest(
                    Rpc.NotifySinkBlueScoreChangedRequestMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setNotifySinkBlueScoreChangedRequest(builderForValue.build());
                return this;
            }

            public Builder mergeNotifySinkBlueScoreChangedRequest(Rpc.NotifySinkBlueScoreChangedRequestMessage value) {
                copyOnWrite();
                instance.mergeNotifySinkBlueScoreChangedRequest(value);
                return this;
            }

            public Builder clearNotifySinkBlueScoreChangedRequest() {
                copyOnWrite();
                instance.clearNotifySinkBlueScoreChangedRequest();
                return this;
            }

            @Override
            public boolean hasBanRequest() {
                return instance.hasBanRequest();
            }

            @Override
            public Rpc.BanRequestMessage getBanRequest() {
                return instance.getBanRequest();
            }

            public Builder setBanRequest(Rpc.BanRequestMessage value) {
                copyOnWrite();
                instance.setBanRequest(value);
                return this;
            }

            public Builder setBanRequest(
                    Rpc.BanRequestMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setBanRequest(builderForValue.build());
                return this;
            }

            public Builder mergeBanRequest(Rpc.BanRequestMessage value) {
                copyOnWrite();
                instance.mergeBanRequest(value);
                return this;
            }

            public Builder clearBanRequest() {
                copyOnWrite();
                instance.clearBanRequest();
                return this;
            }

            @Override
            public boolean hasUnbanRequest() {
                return instance.hasUnbanRequest();
            }

            @Override
            public Rpc.UnbanRequestMessage getUnbanRequest() {
                return instance.getUnbanRequest();
            }

            public Builder setUnbanRequest(Rpc.UnbanRequestMessage value) {
                copyOnWrite();
                instance.setUnbanRequest(value);
                return this;
            }

            public Builder setUnbanRequest(
                    Rpc.UnbanRequestMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setUnbanRequest(builderForValue.build());
                return this;
            }

            public Builder mergeUnbanRequest(Rpc.UnbanRequestMessage value) {
                copyOnWrite();
                instance.mergeUnbanRequest(value);
                return this;
            }

            public Builder clearUnbanRequest() {
                copyOnWrite();
                instance.clearUnbanRequest();
                return this;
            }

            @Override
            public boolean hasGetInfoRequest() {
                return instance.hasGetInfoRequest();
            }

            @Override
            public Rpc.GetInfoRequestMessage getGetInfoRequest() {
                return instance.getGetInfoRequest();
            }

            public Builder setGetInfoRequest(Rpc.GetInfoRequestMessage value) {
                copyOnWrite();
                instance.setGetInfoRequest(value);
                return this;
            }

            public Builder setGetInfoRequest(
                    Rpc.GetInfoRequestMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setGetInfoRequest(builderForValue.build());
                return this;
            }

            public Builder mergeGetInfoRequest(Rpc.GetInfoRequestMessage value) {
                copyOnWrite();
                instance.mergeGetInfoRequest(value);
                return this;
            }

            public Builder clearGetInfoRequest() {
                copyOnWrite();
                instance.clearGetInfoRequest();
                return this;
            }

            @Override
            public boolean hasStopNotifyingUtxosChangedRequest() {
                return instance.hasStopNotifyingUtxosChangedRequest();
            }

            @Override
            public Rpc.StopNotifyingUtxosChangedRequestMessage getStopNotifyingUtxosChangedRequest() {
                return instance.getStopNotifyingUtxosChangedRequest();
            }

            public Builder setStopNotifyingUtxosChangedRequest(Rpc.StopNotifyingUtxosChangedRequestMessage value) {
                copyOnWrite();
                instance.setStopNotifyingUtxosChangedRequest(value);
                return this;
            }

            public Builder setStopNotifyingUtxosChangedRequest(
                    Rpc.StopNotifyingUtxosChangedRequestMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setStopNotifyingUtxosChangedRequest(builderForValue.build());
                return this;
            }

            public Builder mergeStopNotifyingUtxosChangedRequest(Rpc.StopNotifyingUtxosChangedRequestMessage value) {
                copyOnWrite();
                instance.mergeStopNotifyingUtxosChangedRequest(value);
                return this;
            }

            public Builder clearStopNotifyingUtxosChangedRequest() {
                copyOnWrite();
                instance.clearStopNotifyingUtxosChangedRequest();
                return this;
            }

            @Override
            public boolean hasNotifyPruningPointUtxoSetOverrideRequest() {
                return instance.hasNotifyPruningPointUtxoSetOverrideRequest();
            }

            @Override
            public Rpc.NotifyPruningPointUtxoSetOverrideRequestMessage getNotifyPruningPointUtxoSetOverrideRequest() {
                return instance.getNotifyPruningPointUtxoSetOverrideRequest();
            }

            public Builder setNotifyPruningPointUtxoSetOverrideRequest(Rpc.NotifyPruningPointUtxoSetOverrideRequestMessage value) {
                copyOnWrite();
                instance.setNotifyPruningPointUtxoSetOverrideRequest(value);
                return this;
            }

            public Builder setNotifyPruningPointUtxoSetOverrideRequest(
                    Rpc.NotifyPruningPointUtxoSetOverrideRequestMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setNotifyPruningPointUtxoSetOverrideRequest(builderForValue.build());
                return this;
            }

            public Builder mergeNotifyPruningPointUtxoSetOverrideRequest(Rpc.NotifyPruningPointUtxoSetOverrideRequestMessage value) {
                copyOnWrite();
                instance.mergeNotifyPruningPointUtxoSetOverrideRequest(value);
                return this;
            }

            public Builder clearNotifyPruningPointUtxoSetOverrideRequest() {
                copyOnWrite();
                instance.clearNotifyPruningPointUtxoSetOverrideRequest();
                return this;
            }

            @Override
            public boolean hasStopNotifyingPruningPointUtxoSetOverrideRequest() {
                return instance.hasStopNotifyingPruningPointUtxoSetOverrideRequest();
            }

            @Override
            public Rpc.StopNotifyingPruningPointUtxoSetOverrideRequestMessage getStopNotifyingPruningPointUtxoSetOverrideRequest() {
                return instance.getStopNotifyingPruningPointUtxoSetOverrideRequest();
            }

            public Builder setStopNotifyingPruningPointUtxoSetOverrideRequest(Rpc.StopNotifyingPruningPointUtxoSetOverrideRequestMessage value) {
                copyOnWrite();
                instance.setStopNotifyingPruningPointUtxoSetOverrideRequest(value);
                return this;
            }

            public Builder setStopNotifyingPruningPointUtxoSetOverrideRequest(
                    Rpc.StopNotifyingPruningPointUtxoSetOverrideRequestMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setStopNotifyingPruningPointUtxoSetOverrideRequest(builderForValue.build());
                return this;
            }

            public Builder mergeStopNotifyingPruningPointUtxoSetOverrideRequest(Rpc.StopNotifyingPruningPointUtxoSetOverrideRequestMessage value) {
                copyOnWrite();
                instance.mergeStopNotifyingPruningPointUtxoSetOverrideRequest(value);
                return this;
            }

            public Builder clearStopNotifyingPruningPointUtxoSetOverrideRequest() {
                copyOnWrite();
                instance.clearStopNotifyingPruningPointUtxoSetOverrideRequest();
                return this;
            }

            @Override
            public boolean hasEstimateNetworkHashesPerSecondRequest() {
                return instance.hasEstimateNetworkHashesPerSecondRequest();
            }

            @Override
            public Rpc.EstimateNetworkHashesPerSecondRequestMessage getEstimateNetworkHashesPerSecondRequest() {
                return instance.getEstimateNetworkHashesPerSecondRequest();
            }

            public Builder setEstimateNetworkHashesPerSecondRequest(Rpc.EstimateNetworkHashesPerSecondRequestMessage value) {
                copyOnWrite();
                instance.setEstimateNetworkHashesPerSecondRequest(value);
                return this;
            }

            public Builder setEstimateNetworkHashesPerSecondRequest(
                    Rpc.EstimateNetworkHashesPerSecondRequestMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setEstimateNetworkHashesPerSecondRequest(builderForValue.build());
                return this;
            }

            public Builder mergeEstimateNetworkHashesPerSecondRequest(Rpc.EstimateNetworkHashesPerSecondRequestMessage value) {
                copyOnWrite();
                instance.mergeEstimateNetworkHashesPerSecondRequest(value);
                return this;
            }

            public Builder clearEstimateNetworkHashesPerSecondRequest() {
                copyOnWrite();
                instance.clearEstimateNetworkHashesPerSecondRequest();
                return this;
            }

            @Override
            public boolean hasNotifyVirtualDaaScoreChangedRequest() {
                return instance.hasNotifyVirtualDaaScoreChangedRequest();
            }

            @Override
            public Rpc.NotifyVirtualDaaScoreChangedRequestMessage getNotifyVirtualDaaScoreChangedRequest() {
                return instance.getNotifyVirtualDaaScoreChangedRequest();
            }

            public Builder setNotifyVirtualDaaScoreChangedRequest(Rpc.NotifyVirtualDaaScoreChangedRequestMessage value) {
                copyOnWrite();
                instance.setNotifyVirtualDaaScoreChangedRequest(value);
                return this;
            }

            public Builder setNotifyVirtualDaaScoreChangedRequest(
                    Rpc.NotifyVirtualDaaScoreChangedRequestMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setNotifyVirtualDaaScoreChangedRequest(builderForValue.build());
                return this;
            }

            public Builder mergeNotifyVirtualDaaScoreChangedRequest(Rpc.NotifyVirtualDaaScoreChangedRequestMessage value) {
                copyOnWrite();
                instance.mergeNotifyVirtualDaaScoreChangedRequest(value);
                return this;
            }

            public Builder clearNotifyVirtualDaaScoreChangedRequest() {
                copyOnWrite();
                instance.clearNotifyVirtualDaaScoreChangedRequest();
                return this;
            }

            @Override
            public boolean hasGetBalanceByAddressRequest() {
                return instance.hasGetBalanceByAddressRequest();
            }

            @Override
            public Rpc.GetBalanceByAddressRequestMessage getGetBalanceByAddressRequest() {
                return instance.getGetBalanceByAddressRequest();
            }

            public Builder setGetBalanceByAddressRequest(Rpc.GetBalanceByAddressRequestMessage value) {
                copyOnWrite();
                instance.setGetBalanceByAddressRequest(value);
                return this;
            }

            public Builder setGetBalanceByAddressRequest(
                    Rpc.GetBalanceByAddressRequestMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setGetBalanceByAddressRequest(builderForValue.build());
                return this;
            }

            public Builder mergeGetBalanceByAddressRequest(Rpc.GetBalanceByAddressRequestMessage value) {
                copyOnWrite();
                instance.mergeGetBalanceByAddressRequest(value);
                return this;
            }

            public Builder clearGetBalanceByAddressRequest() {
                copyOnWrite();
                instance.clearGetBalanceByAddressRequest();
                return this;
            }

            @Override
            public boolean hasGetBalancesByAddressesRequest() {
                return instance.hasGetBalancesByAddressesRequest();
            }

            @Override
            public Rpc.GetBalancesByAddressesRequestMessage getGetBalancesByAddressesRequest() {
                return instance.getGetBalancesByAddressesRequest();
            }

            public Builder setGetBalancesByAddressesRequest(Rpc.GetBalancesByAddressesRequestMessage value) {
                copyOnWrite();
                instance.setGetBalancesByAddressesRequest(value);
                return this;
            }

            public Builder setGetBalancesByAddressesRequest(
                    Rpc.GetBalancesByAddressesRequestMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setGetBalancesByAddressesRequest(builderForValue.build());
                return this;
            }

            public Builder mergeGetBalancesByAddressesRequest(Rpc.GetBalancesByAddressesRequestMessage value) {
                copyOnWrite();
                instance.mergeGetBalancesByAddressesRequest(value);
                return this;
            }

            public Builder clearGetBalancesByAddressesRequest() {
                copyOnWrite();
                instance.clearGetBalancesByAddressesRequest();
                return this;
            }

            @Override
            public boolean hasNotifyNewBlockTemplateRequest() {
                return instance.hasNotifyNewBlockTemplateRequest();
            }

            @Override
            public Rpc.NotifyNewBlockTemplateRequestMessage getNotifyNewBlockTemplateRequest() {
                return instance.getNotifyNewBlockTemplateRequest();
            }

            public Builder setNotifyNewBlockTemplateRequest(Rpc.NotifyNewBlockTemplateRequestMessage value) {
                copyOnWrite();
                instance.setNotifyNewBlockTemplateRequest(value);
                return this;
            }

            public Builder setNotifyNewBlockTemplateRequest(
                    Rpc.NotifyNewBlockTemplateRequestMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setNotifyNewBlockTemplateRequest(builderForValue.build());
                return this;
            }

            public Builder mergeNotifyNewBlockTemplateRequest(Rpc.NotifyNewBlockTemplateRequestMessage value) {
                copyOnWrite();
                instance.mergeNotifyNewBlockTemplateRequest(value);
                return this;
            }

            public Builder clearNotifyNewBlockTemplateRequest() {
                copyOnWrite();
                instance.clearNotifyNewBlockTemplateRequest();
                return this;
            }

            @Override
            public boolean hasGetMempoolEntriesByAddressesRequest() {
                return instance.hasGetMempoolEntriesByAddressesRequest();
            }

            @Override
            public Rpc.GetMempoolEntriesByAddressesRequestMessage getGetMempoolEntriesByAddressesRequest() {
                return instance.getGetMempoolEntriesByAddressesRequest();
            }

            public Builder setGetMempoolEntriesByAddressesRequest(Rpc.GetMempoolEntriesByAddressesRequestMessage value) {
                copyOnWrite();
                instance.setGetMempoolEntriesByAddressesRequest(value);
                return this;
            }

            public Builder setGetMempoolEntriesByAddressesRequest(
                    Rpc.GetMempoolEntriesByAddressesRequestMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setGetMempoolEntriesByAddressesRequest(builderForValue.build());
                return this;
            }

            public Builder mergeGetMempoolEntriesByAddressesRequest(Rpc.GetMempoolEntriesByAddressesRequestMessage value) {
                copyOnWrite();
                instance.mergeGetMempoolEntriesByAddressesRequest(value);
                return this;
            }

            public Builder clearGetMempoolEntriesByAddressesRequest() {
                copyOnWrite();
                instance.clearGetMempoolEntriesByAddressesRequest();
                return this;
            }

            @Override
            public boolean hasGetCoinSupplyRequest() {
                return instance.hasGetCoinSupplyRequest();
            }

            @Override
            public Rpc.GetCoinSupplyRequestMessage getGetCoinSupplyRequest() {
                return instance.getGetCoinSupplyRequest();
            }

            public Builder setGetCoinSupplyRequest(Rpc.GetCoinSupplyRequestMessage value) {
                copyOnWrite();
                instance.setGetCoinSupplyRequest(value);
                return this;
            }

            public Builder setGetCoinSupplyRequest(
                    Rpc.GetCoinSupplyRequestMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setGetCoinSupplyRequest(builderForValue.build());
                return this;
            }
        }
    }
}
