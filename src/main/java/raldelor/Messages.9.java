package raldelor;

/**
 * Holder class for the raldelor message types. KaspadResponse is a lite-runtime message, and its
 * Builder edits a private instance that build() hands out.
 */
public final class Messages {

      /**
       * Protobuf type {@code raldelor.KaspadResponse}
       */
      public  static final class KaspadResponse extends
          com.google.protobuf.GeneratedMessageLite<
              KaspadResponse, KaspadResponse.Builder> implements
          KaspadResponseOrBuilder {

        /**
         * Protobuf type {@code raldelor.KaspadResponse}
         */
        public static final class Builder extends
            com.google.protobuf.GeneratedMessageLite.Builder<
              KaspadResponse, Builder> implements
            KaspadResponseOrBuilder {

          /**
           * builderForValue is built at the time of the call. Later edits to that builder do not
           * reach this response, so build it again and set it again to pick them up.
           */
          public Builder setGetBalancesByAddressesResponse(Rpc.GetBalancesByAddressesResponseMessage.Builder builderForValue) {
            // Every write in this Builder calls copyOnWrite first. An instance already returned by
            // build() may still be shared, and this call swaps in a private copy so that earlier
            // message stays unchanged.
            copyOnWrite();
            instance.setGetBalancesByAddressesResponse(builderForValue.build());
            return this;
          }
          /**
           * Merges value into the GetBalancesByAddressesResponse already held, using protobuf
           * merge rules. Scalar fields set in value overwrite, repeated fields append, and an
           * absent field takes value as it is.
           */
          public Builder mergeGetBalancesByAddressesResponse(Rpc.GetBalancesByAddressesResponseMessage value) {
            copyOnWrite();
            instance.mergeGetBalancesByAddressesResponse(value);
            return this;
          }
          /**
           * Leaves the field absent. A message built before this call keeps its value because
           * copyOnWrite ran first.
           */
          public Builder clearGetBalancesByAddressesResponse() {  copyOnWrite();
            instance.clearGetBalancesByAddressesResponse();
            return this;
          }

          /**
           * Reads go straight to the instance without copyOnWrite. Reading never changes it, so no
           * private copy is needed.
           */
          @java.lang.Override
          public boolean hasNotifyNewBlockTemplateResponse() {
            return instance.hasNotifyNewBlockTemplateResponse();
          }
          /**
           * Check hasNotifyNewBlockTemplateResponse before relying on this getter. Protobuf
           * getters return a default message for an absent field, so an empty result alone does
           * not show whether the field was set.
           */
          @java.lang.Override
          public Rpc.NotifyNewBlockTemplateResponseMessage getNotifyNewBlockTemplateResponse() {
            return instance.getNotifyNewBlockTemplateResponse();
          }
          /**
           * Replaces any NotifyNewBlockTemplateResponse already held instead of combining with it.
           * Use mergeNotifyNewBlockTemplateResponse to keep fields the new value leaves unset.
           */
          public Builder setNotifyNewBlockTemplateResponse(Rpc.NotifyNewBlockTemplateResponseMessage value) {
            copyOnWrite();
            instance.setNotifyNewBlockTemplateResponse(value);
            return this;
          }
          /**
           * Takes a snapshot of builderForValue by building it now. The builder can be reused
           * afterwards without changing this response.
           */
          public Builder setNotifyNewBlockTemplateResponse(
              Rpc.NotifyNewBlockTemplateResponseMessage.Builder builderForValue) {
            copyOnWrite();
            instance.setNotifyNewBlockTemplateResponse(builderForValue.build());
            return this;
          }
          /**
           * Combines value with the current NotifyNewBlockTemplateResponse field by field. If none
           * is held, the result equals value.
           */
          public Builder mergeNotifyNewBlockTemplateResponse(Rpc.NotifyNewBlockTemplateResponseMessage value) {
            copyOnWrite();
            instance.mergeNotifyNewBlockTemplateResponse(value);
            return this;
          }
          /**
           * After this call hasNotifyNewBlockTemplateResponse returns false.
           */
          public Builder clearNotifyNewBlockTemplateResponse() {  copyOnWrite();
            instance.clearNotifyNewBlockTemplateResponse();
            return this;
          }

          /**
           * NewBlockTemplateNotification accessors follow the same pattern: has and get read the
           * instance, and set, merge and clear copy it first.
           */
          @java.lang.Override
          public boolean hasNewBlockTemplateNotification() {
            return instance.hasNewBlockTemplateNotification();
          }
          @java.lang.Override
          public Rpc.NewBlockTemplateNotificationMessage getNewBlockTemplateNotification() {
            return instance.getNewBlockTemplateNotification();
          }
          /**
           * Overwrites the held notification as a whole. Nothing from the previous value survives.
           */
          public Builder setNewBlockTemplateNotification(Rpc.NewBlockTemplateNotificationMessage value) {
            copyOnWrite();
            instance.setNewBlockTemplateNotification(value);
            return this;
          }
          public Builder setNewBlockTemplateNotification(
              Rpc.NewBlockTemplateNotificationMessage.Builder builderForValue) {
            copyOnWrite();
            instance.setNewBlockTemplateNotification(builderForValue.build());
            return this;
          }
          /**
           * Merges field by field, so fields set earlier and absent from value are kept.
           */
          public Builder mergeNewBlockTemplateNotification(Rpc.NewBlockTemplateNotificationMessage value) {
            copyOnWrite();
            instance.mergeNewBlockTemplateNotification(value);
            return this;
          }
          public Builder clearNewBlockTemplateNotification() {  copyOnWrite();
            instance.clearNewBlockTemplateNotification();
            return this;
          }

          /**
           * GetMempoolEntriesByAddressesResponse accessors. has distinguishes an absent field from
           * an empty message.
           */
          @java.lang.Override
          public boolean hasGetMempoolEntriesByAddressesResponse() {
            return instance.hasGetMempoolEntriesByAddressesResponse();
          }
          @java.lang.Override
          public Rpc.GetMempoolEntriesByAddressesResponseMessage getGetMempoolEntriesByAddressesResponse() {
            return instance.getGetMempoolEntriesByAddressesResponse();
          }
          public Builder setGetMempoolEntriesByAddressesResponse(Rpc.GetMempoolEntriesByAddressesResponseMessage value) {
            copyOnWrite();
            instance.setGetMempoolEntriesByAddressesResponse(value);
            return this;
          }
          /**
           * Builds builderForValue here, so later changes to that builder are not seen by this
           * response.
           */
          public Builder setGetMempoolEntriesByAddressesResponse(
              Rpc.GetMempoolEntriesByAddressesResponseMessage.Builder builderForValue) {
            copyOnWrite();
            instance.setGetMempoolEntriesByAddressesResponse(builderForValue.build());
            return this;
          }
          public Builder mergeGetMempoolEntriesByAddressesResponse(Rpc.GetMempoolEntriesByAddressesResponseMessage value) {
            copyOnWrite();
            instance.mergeGetMempoolEntriesByAddressesResponse(value);
            return this;
          }
          public Builder clearGetMempoolEntriesByAddressesResponse() {  copyOnWrite();
            instance.clearGetMempoolEntriesByAddressesResponse();
            return this;
          }

          /**
           * The getter is declared before has in this group. The order has no effect because both
           * only read the instance.
           */
          @java.lang.Override
          public Rpc.GetConnectionsResponseMessage getGetConnectionsResponse() {
            return instance.getGetConnectionsResponse();
          }
          @java.lang.Override
          public boolean hasGetConnectionsResponse() {
            return instance.hasGetConnectionsResponse();
          }
          /**
           * Replaces the whole GetConnectionsResponse. Use mergeGetConnectionsResponse to fill in
           * fields on top of the one held.
           */
          public Builder setGetConnectionsResponse(Rpc.GetConnectionsResponseMessage value) {
            copyOnWrite();
            instance.setGetConnectionsResponse(value);
            return this;
            }
          public Builder setGetConnectionsResponse(
              Rpc.GetConnectionsResponseMessage.Builder builderForValue) {
            copyOnWrite();
            instance.setGetConnectionsResponse(builderForValue.build());
            return this;
          }
          public Builder mergeGetConnectionsResponse(Rpc.GetConnectionsResponseMessage value) {
            copyOnWrite();
            instance.mergeGetConnectionsResponse(value);
            return this;
          }
          public Builder clearGetConnectionsResponse() {  copyOnWrite();
            instance.clearGetConnectionsResponse();
            return this;
          }

          /**
           * GetSystemInfoResponse accessors. Writes copy the instance first, so earlier built
           * messages keep their value.
           */
          @java.lang.Override
          public boolean hasGetSystemInfoResponse() {
            return instance.hasGetSystemInfoResponse();
          }
          @java.lang.Override
          public Rpc.GetSystemInfoResponseMessage getGetSystemInfoResponse() {
            return instance.getGetSystemInfoResponse();
          }
          public Builder setGetSystemInfoResponse(Rpc.GetSystemInfoResponseMessage value) {
            copyOnWrite();
            instance.setGetSystemInfoResponse(value);
            return this;
            }
          public Builder setGetSystemInfoResponse(
              Rpc.GetSystemInfoResponseMessage.Builder builderForValue) {
            copyOnWrite();
            instance.setGetSystemInfoResponse(builderForValue.build());
            return this;
          }
          public Builder mergeGetSystemInfoResponse(Rpc.GetSystemInfoResponseMessage value) {
            copyOnWrite();
            instance.mergeGetSystemInfoResponse(value);
            return this;
          }
          public Builder clearGetSystemInfoResponse() {  copyOnWrite();
            instance.clearGetSystemInfoResponse();
            return this;
          }

          /**
           * GetFeeEstimateResponse accessors. This is a separate field from
           * GetFeeEstimateExperimentalResponse further down, and each is set and cleared
           * independently of the other.
           */
          @java.lang.Override
          public boolean hasGetFeeEstimateResponse() {
            return instance.hasGetFeeEstimateResponse();
          }
          @java.lang.Override
          public Rpc.GetFeeEstimateResponseMessage getGetFeeEstimateResponse() {
            return instance.getGetFeeEstimateResponse();
          }
          public Builder setGetFeeEstimateResponse(Rpc.GetFeeEstimateResponseMessage value) {
            copyOnWrite();
            instance.setGetFeeEstimateResponse(value);
            return this;
            }
          public Builder setGetFeeEstimateResponse(
              Rpc.GetFeeEstimateResponseMessage.Builder builderForValue) {
            copyOnWrite();
            instance.setGetFeeEstimateResponse(builderForValue.build());
            return this;
          }
          public Builder mergeGetFeeEstimateResponse(Rpc.GetFeeEstimateResponseMessage value) {
            copyOnWrite();
            instance.mergeGetFeeEstimateResponse(value);
            return this;
          }
          public Builder clearGetFeeEstimateResponse() {  copyOnWrite();
            instance.clearGetFeeEstimateResponse();
            return this;
          }

          /**
           * GetCoinSupplyResponse accessors use the same read-through and copy-before-write rules.
           */
          @java.lang.Override
          public boolean hasGetCoinSupplyResponse() {
            return instance.hasGetCoinSupplyResponse();
          }
          @java.lang.Override
          public Rpc.GetCoinSupplyResponseMessage getGetCoinSupplyResponse() {
            return instance.getGetCoinSupplyResponse();
          }
          public Builder setGetCoinSupplyResponse(Rpc.GetCoinSupplyResponseMessage value) {
            copyOnWrite();
            instance.setGetCoinSupplyResponse(value);
            return this;
            }
          public Builder setGetCoinSupplyResponse(
              Rpc.GetCoinSupplyResponseMessage.Builder builderForValue) {
            copyOnWrite();
            instance.setGetCoinSupplyResponse(builderForValue.build());
            return this;
          }
          public Builder mergeGetCoinSupplyResponse(Rpc.GetCoinSupplyResponseMessage value) {
            copyOnWrite();
            instance.mergeGetCoinSupplyResponse(value);
            return this;
          }
          public Builder clearGetCoinSupplyResponse() {  copyOnWrite();
            instance.clearGetCoinSupplyResponse();
            return this;
          }

          /**
           * PingResponse accessors. has is the only way to tell an unset ping response from an
           * empty one.
           */
          @java.lang.Override
          public boolean hasPingResponse() {
            return instance.hasPingResponse();
          }
          @java.lang.Override
          public Rpc.PingResponseMessage getPingResponse() {
            return instance.getPingResponse();
          }
          public Builder setPingResponse(Rpc.PingResponseMessage value) {
            copyOnWrite();
            instance.setPingResponse(value);
            return this;
          }
          public Builder setPingResponse(
              Rpc.PingResponseMessage.Builder builderForValue) {
            copyOnWrite();
            instance.setPingResponse(builderForValue.build());
            return this;
          }
          public Builder mergePingResponse(Rpc.PingResponseMessage value) {
            copyOnWrite();
            instance.mergePingResponse(value);
            return this;
          }
          public Builder clearPingResponse() {  copyOnWrite();
            instance.clearPingResponse();
            return this;
          }

          /**
           * GetMetricsResponse accessors. merge combines with any value already present instead of
           * replacing it.
           */
          @java.lang.Override
          public boolean hasGetMetricsResponse() {
            return instance.hasGetMetricsResponse();
          }
          @java.lang.Override
          public Rpc.GetMetricsResponseMessage getGetMetricsResponse() {
            return instance.getGetMetricsResponse();
          }
          public Builder setGetMetricsResponse(Rpc.GetMetricsResponseMessage value) {
            copyOnWrite();
            instance.setGetMetricsResponse(value);
            return this;
          }
          public Builder setGetMetricsResponse(
              Rpc.GetMetricsResponseMessage.Builder builderForValue) {
            copyOnWrite();
            instance.setGetMetricsResponse(builderForValue.build());
            return this;
          }
          public Builder mergeGetMetricsResponse(Rpc.GetMetricsResponseMessage value) {
            copyOnWrite();
            instance.mergeGetMetricsResponse(value);
            return this;
          }
          public Builder clearGetMetricsResponse() {  copyOnWrite();
            instance.clearGetMetricsResponse();
            return this;
          }

          /**
           * GetServerInfoResponse accessors. The builder-taking setter snapshots its argument when
           * called.
           */
          @java.lang.Override
          public boolean hasGetServerInfoResponse() {
            return instance.hasGetServerInfoResponse();
          }
          @java.lang.Override
          public Rpc.GetServerInfoResponseMessage getGetServerInfoResponse() {
            return instance.getGetServerInfoResponse();
          }
          public Builder setGetServerInfoResponse(Rpc.GetServerInfoResponseMessage value) {
            copyOnWrite();
            instance.setGetServerInfoResponse(value);
            return this;
          }
          public Builder setGetServerInfoResponse(
              Rpc.GetServerInfoResponseMessage.Builder builderForValue) {
            copyOnWrite();
            instance.setGetServerInfoResponse(builderForValue.build());
            return this;
          }
          public Builder mergeGetServerInfoResponse(Rpc.GetServerInfoResponseMessage value) {
            copyOnWrite();
            instance.mergeGetServerInfoResponse(value);
            return this;
          }
          public Builder clearGetServerInfoResponse() {  copyOnWrite();
            instance.clearGetServerInfoResponse();
            return this;
          }

          /**
           * GetSyncStatusResponse accessors use the same rules: reads need no copy and writes call
           * copyOnWrite first.
           */
          @java.lang.Override
          public boolean hasGetSyncStatusResponse() {
            return instance.hasGetSyncStatusResponse();
          }
          @java.lang.Override
          public Rpc.GetSyncStatusResponseMessage getGetSyncStatusResponse() {
            return instance.getGetSyncStatusResponse();
          }
          public Builder setGetSyncStatusResponse(Rpc.GetSyncStatusResponseMessage value) {
            copyOnWrite();
            instance.setGetSyncStatusResponse(value);
            return this;
          }
          public Builder setGetSyncStatusResponse(
              Rpc.GetSyncStatusResponseMessage.Builder builderForValue) {
            copyOnWrite();
            instance.setGetSyncStatusResponse(builderForValue.build());
            return this;
          }
          public Builder mergeGetSyncStatusResponse(Rpc.GetSyncStatusResponseMessage value) {
            copyOnWrite();
            instance.mergeGetSyncStatusResponse(value);
            return this;
          }
          public Builder clearGetSyncStatusResponse() {  copyOnWrite();
            instance.clearGetSyncStatusResponse();
            return this;
          }

          /**
           * GetDaaScoreTimestampEstimateResponse accessors. Clear leaves has returning false.
           */
          @java.lang.Override
          public boolean hasGetDaaScoreTimestampEstimateResponse() {
            return instance.hasGetDaaScoreTimestampEstimateResponse();
          }
          @java.lang.Override
          public Rpc.GetDaaScoreTimestampEstimateResponseMessage getGetDaaScoreTimestampEstimateResponse() {
            return instance.getGetDaaScoreTimestampEstimateResponse();
          }
          public Builder setGetDaaScoreTimestampEstimateResponse(Rpc.GetDaaScoreTimestampEstimateResponseMessage value) {
            copyOnWrite();
            instance.setGetDaaScoreTimestampEstimateResponse(value);
            return this;
          }
          public Builder setGetDaaScoreTimestampEstimateResponse(
              Rpc.GetDaaScoreTimestampEstimateResponseMessage.Builder builderForValue) {
            copyOnWrite();
            instance.setGetDaaScoreTimestampEstimateResponse(builderForValue.build());
            return this;
          }
          public Builder mergeGetDaaScoreTimestampEstimateResponse(Rpc.GetDaaScoreTimestampEstimateResponseMessage value) {
            copyOnWrite();
            instance.mergeGetDaaScoreTimestampEstimateResponse(value);
            return this;
          }
          public Builder clearGetDaaScoreTimestampEstimateResponse() {  copyOnWrite();
            instance.clearGetDaaScoreTimestampEstimateResponse();
            return this;
          }

          /**
           * SubmitTransactionReplacementResponse accessors. set replaces the value whole, while
           * merge keeps fields the new value leaves unset.
           */
          @java.lang.Override
          public boolean hasSubmitTransactionReplacementResponse() {
            return instance.hasSubmitTransactionReplacementResponse();
          }
          @java.lang.Override
          public Rpc.SubmitTransactionReplacementResponseMessage getSubmitTransactionReplacementResponse() {
            return instance.getSubmitTransactionReplacementResponse();
          }
          public Builder setSubmitTransactionReplacementResponse(Rpc.SubmitTransactionReplacementResponseMessage value) {
            copyOnWrite();
            instance.setSubmitTransactionReplacementResponse(value);
            return this;
          }
          public Builder setSubmitTransactionReplacementResponse(
              Rpc.SubmitTransactionReplacementResponseMessage.Builder builderForValue) {
            copyOnWrite();
            instance.setSubmitTransactionReplacementResponse(builderForValue.build());
            return this;
          }
          public Builder mergeSubmitTransactionReplacementResponse(Rpc.SubmitTransactionReplacementResponseMessage value) {
            copyOnWrite();
            instance.mergeSubmitTransactionReplacementResponse(value);
            return this;
          }
          public Builder clearSubmitTransactionReplacementResponse() {  copyOnWrite();
            instance.clearSubmitTransactionReplacementResponse();
            return this;
          }

          /**
           * GetFeeEstimateExperimentalResponse accessors. Each write here leaves
           * GetFeeEstimateResponse untouched.
           */
          @java.lang.Override
          public boolean hasGetFeeEstimateExperimentalResponse() {
            return instance.hasGetFeeEstimateExperimentalResponse();
          }
          @java.lang.Override
          public Rpc.GetFeeEstimateExperimentalResponseMessage getGetFeeEstimateExperimentalResponse() {
            return instance.getGetFeeEstimateExperimentalResponse();
          }
          public Builder setGetFeeEstimateExperimentalResponse(Rpc.GetFeeEstimateExperimentalResponseMessage value) {
            copyOnWrite();
            instance.setGetFeeEstimateExperimentalResponse(value);
            return this;
          }
          public Builder setGetFeeEstimateExperimentalResponse(
              Rpc.GetFeeEstimateExperimentalResponseMessage.Builder builderForValue) {
            copyOnWrite();
            instance.setGetFeeEstimateExperimentalResponse(builderForValue.build());
            return this;
          }
          public Builder mergeGetFeeEstimateExperimentalResponse(Rpc.GetFeeEstimateExperimentalResponseMessage value) {
            copyOnWrite();
            instance.mergeGetFeeEstimateExperimentalResponse(value);
            return this;
          }
          public Builder clearGetFeeEstimateExperimentalResponse() {  copyOnWrite();
            instance.clearGetFeeEstimateExperimentalResponse();
            return this;
          }

          /**
           * GetCurrentBlockColorResponse accessors use the same pattern as the groups above.
           */
          @java.lang.Override
          public boolean hasGetCurrentBlockColorResponse() {
            return instance.hasGetCurrentBlockColorResponse();
          }
          @java.lang.Override
          public Rpc.GetCurrentBlockColorResponseMessage getGetCurrentBlockColorResponse() {
            return instance.getGetCurrentBlockColorResponse();
          }
          public Builder setGetCurrentBlockColorResponse(Rpc.GetCurrentBlockColorResponseMessage value) {
            copyOnWrite();
            instance.setGetCurrentBlockColorResponse(value);
            return this;
          }
          public Builder setGetCurrentBlockColorResponse(
              Rpc.GetCurrentBlockColorResponseMessage.Builder builderForValue) {
            copyOnWrite();
            instance.setGetCurrentBlockColorResponse(builderForValue.build());
            return this;
          }
          public Builder mergeGetCurrentBlockColorResponse(Rpc.GetCurrentBlockColorResponseMessage value) {
            copyOnWrite();
            instance.mergeGetCurrentBlockColorResponse(value);
            return this;
          }
          public Builder clearGetCurrentBlockColorResponse() {  copyOnWrite();
            instance.clearGetCurrentBlockColorResponse();
            return this;
          }

          /**
           * GetUtxoReturnAddressResponse accessors. The getter returns a default message when the
           * field is absent, so check has first.
           */
          @java.lang.Override
          public boolean hasGetUtxoReturnAddressResponse() {
            return instance.hasGetUtxoReturnAddressResponse();
          }
          @java.lang.Override
          public Rpc.GetUtxoReturnAddressResponseMessage getGetUtxoReturnAddressResponse() {
            return instance.getGetUtxoReturnAddressResponse();
          }
          public Builder setGetUtxoReturnAddressResponse(Rpc.GetUtxoReturnAddressResponseMessage value) {
            copyOnWrite();
            instance.setGetUtxoReturnAddressResponse(value);
            return this;
          }
          public Builder setGetUtxoReturnAddressResponse(
              Rpc.GetUtxoReturnAddressResponseMessage.Builder builderForValue) {
            copyOnWrite();
            instance.setGetUtxoReturnAddressResponse(builderForValue.build());
            return this;
          }
          public Builder mergeGetUtxoReturnAddressResponse(Rpc.GetUtxoReturnAddressResponseMessage value) {
            copyOnWrite();
            instance.mergeGetUtxoReturnAddressResponse(value);
            return this;
          }
          public Builder clearGetUtxoReturnAddressResponse() {  copyOnWrite();
            instance.clearGetUtxoReturnAddressResponse();
            return this;
          }

          /**
           * GetVirtualChainFromBlockV2Response accessors. Only has, get and the value setter are
           * declared for this field in this Builder.
           */
          @java.lang.Override
          public boolean hasGetVirtualChainFromBlockV2Response() {
            return instance.hasGetVirtualChainFromBlockV2Response();
          }
          @java.lang.Override
          public Rpc.GetVirtualChainFromBlockV2ResponseMessage getGetVirtualChainFromBlockV2Response() {
            return instance.getGetVirtualChainFromBlockV2Response();
          }
          /**
           * Replaces any GetVirtualChainFromBlockV2Response held. copyOnWrite keeps a message
           * built before this call unchanged.
           */
          public Builder setGetVirtualChainFromBlockV2Response(Rpc.GetVirtualChainFromBlockV2ResponseMessage value) {
            copyOnWrite();
            instance.setGetVirtualChainFromBlockV2Response(value);
            return this;
          }
        }
      }


}
