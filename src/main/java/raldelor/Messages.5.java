package raldelor;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class Messages {

    /**
     * Protobuf type {@code raldelor.KaspadResponse}
     */
    public static final class KaspadResponse extends
            GeneratedMessageLite<
                    KaspadResponse, KaspadResponse.Builder> implements
            // @@protoc_insertion_point(message_implements:raldelor.KaspadResponse)
            KaspadResponseOrBuilder {
        private static volatile Parser<KaspadResponse> PARSER;
        private static final KaspadResponse DEFAULT_INSTANCE = new KaspadResponse();
        private Object payload_;
        private int payloadCase_ = 0;

        private void setGetDaaScoreTimestampEstimateResponse(Rpc.GetDaaScoreTimestampEstimateResponseMessage value) {
            value.getClass();
            payload_ = value;
            payloadCase_ = 1097;
        }

        private void mergeGetDaaScoreTimestampEstimateResponse(Rpc.GetDaaScoreTimestampEstimateResponseMessage value) {
            value.getClass();
            if (payloadCase_ == 1097 &&
                    payload_ != Rpc.GetDaaScoreTimestampEstimateResponseMessage.getDefaultInstance()) {
                payload_ = Rpc.GetDaaScoreTimestampEstimateResponseMessage.newBuilder((Rpc.GetDaaScoreTimestampEstimateResponseMessage) payload_)
                        .mergeFrom(value).buildPartial();
            } else {
                payload_ = value;
            }
            payloadCase_ = 1097;
        }

        private void clearGetDaaScoreTimestampEstimateResponse() {
            if (payloadCase_ == 1097) {
                payloadCase_ = 0;
                payload_ = null;
            }
        }

        @Override
        public boolean hasSubmitTransactionReplacementResponse() {
            return payloadCase_ == 1101;
        }

        @Override
        public Rpc.SubmitTransactionReplacementResponseMessage getSubmitTransactionReplacementResponse() {
            if (payloadCase_ == 1101) {
                return (Rpc.SubmitTransactionReplacementResponseMessage) payload_;
            }
            return Rpc.SubmitTransactionReplacementResponseMessage.getDefaultInstance();
        }

        private void setSubmitTransactionReplacementResponse(Rpc.SubmitTransactionReplacementResponseMessage value) {
            value.getClass();
            payload_ = value;
            payloadCase_ = 1101;
        }

        private void mergeSubmitTransactionReplacementResponse(Rpc.SubmitTransactionReplacementResponseMessage value) {
            value.getClass();
            if (payloadCase_ == 1101 &&
                    payload_ != Rpc.SubmitTransactionReplacementResponseMessage.getDefaultInstance()) {
                payload_ = Rpc.SubmitTransactionReplacementResponseMessage.newBuilder((Rpc.SubmitTransactionReplacementResponseMessage) payload_)
                        .mergeFrom(value).buildPartial();
            } else {
                payload_ = value;
            }
            payloadCase_ = 1101;
        }

        private void clearSubmitTransactionReplacementResponse() {
            if (payloadCase_ == 1101) {
                payloadCase_ = 0;
                payload_ = null;
            }
        }

        @Override
        public boolean hasGetConnectionsResponse() {
            return payloadCase_ == 1103;
        }

        @Override
        public Rpc.GetConnectionsResponseMessage getGetConnectionsResponse() {
            if (payloadCase_ == 1103) {
                return (Rpc.GetConnectionsResponseMessage) payload_;
            }
            return Rpc.GetConnectionsResponseMessage.getDefaultInstance();
        }

        private void setGetConnectionsResponse(Rpc.GetConnectionsResponseMessage value) {
            value.getClass();
            payload_ = value;
            payloadCase_ = 1103;
        }

        private void mergeGetConnectionsResponse(Rpc.GetConnectionsResponseMessage value) {
            value.getClass();
            if (payloadCase_ == 1103 &&
                    payload_ != Rpc.GetConnectionsResponseMessage.getDefaultInstance()) {
                payload_ = Rpc.GetConnectionsResponseMessage.newBuilder((Rpc.GetConnectionsResponseMessage) payload_)
                        .mergeFrom(value).buildPartial();
            } else {
                payload_ = value;
            }
            payloadCase_ = 1103;
        }

        private void clearGetConnectionsResponse() {
            if (payloadCase_ == 1103) {
                payloadCase_ = 0;
                payload_ = null;
            }
        }

        @Override
        public boolean hasGetSystemInfoResponse() {
            return payloadCase_ == 1105;
        }

        @Override
        public Rpc.GetSystemInfoResponseMessage getGetSystemInfoResponse() {
            if (payloadCase_ == 1105) {
                return (Rpc.GetSystemInfoResponseMessage) payload_;
            }
            return Rpc.GetSystemInfoResponseMessage.getDefaultInstance();
        }

        private void setGetSystemInfoResponse(Rpc.GetSystemInfoResponseMessage value) {
            value.getClass();
            payload_ = value;
            payloadCase_ = 1105;
        }

        private void mergeGetSystemInfoResponse(Rpc.GetSystemInfoResponseMessage value) {
            value.getClass();
            if (payloadCase_ == 1105 &&
                    payload_ != Rpc.GetSystemInfoResponseMessage.getDefaultInstance()) {
                payload_ = Rpc.GetSystemInfoResponseMessage.newBuilder((Rpc.GetSystemInfoResponseMessage) payload_)
                        .mergeFrom(value).buildPartial();
            } else {
                payload_ = value;
            }
            payloadCase_ = 1105;
        }

        private void clearGetSystemInfoResponse() {
            if (payloadCase_ == 1105) {
                payloadCase_ = 0;
                payload_ = null;
            }
        }

        @Override
        public boolean hasGetFeeEstimateResponse() {
            return payloadCase_ == 1107;
        }

        @Override
        public Rpc.GetFeeEstimateResponseMessage getGetFeeEstimateResponse() {
            if (payloadCase_ == 1107) {
                return (Rpc.GetFeeEstimateResponseMessage) payload_;
            }
            return Rpc.GetFeeEstimateResponseMessage.getDefaultInstance();
        }

        private void setGetFeeEstimateResponse(Rpc.GetFeeEstimateResponseMessage value) {
            value.getClass();
            payload_ = value;
            payloadCase_ = 1107;
        }

        private void mergeGetFeeEstimateResponse(Rpc.GetFeeEstimateResponseMessage value) {
            value.getClass();
            if (payloadCase_ == 1107 &&
                    payload_ != Rpc.GetFeeEstimateResponseMessage.getDefaultInstance()) {
                payload_ = Rpc.GetFeeEstimateResponseMessage.newBuilder((Rpc.GetFeeEstimateResponseMessage) payload_)
                        .mergeFrom(value).buildPartial();
            } else {
                payload_ = value;
            }
            payloadCase_ = 1107;
        }

        private void clearGetFeeEstimateResponse() {
            if (payloadCase_ == 1107) {
                payloadCase_ = 0;
                payload_ = null;
            }
        }

        @Override
        public boolean hasGetFeeEstimateExperimentalResponse() {
            return payloadCase_ == 1109;
        }

        @Override
        public Rpc.GetFeeEstimateExperimentalResponseMessage getGetFeeEstimateExperimentalResponse() {
            if (payloadCase_ == 1109) {
                return (Rpc.GetFeeEstimateExperimentalResponseMessage) payload_;
            }
            return Rpc.GetFeeEstimateExperimentalResponseMessage.getDefaultInstance();
        }

        private void setGetFeeEstimateExperimentalResponse(Rpc.GetFeeEstimateExperimentalResponseMessage value) {
            value.getClass();
            payload_ = value;
            payloadCase_ = 1109;
        }

        private void mergeGetFeeEstimateExperimentalResponse(Rpc.GetFeeEstimateExperimentalResponseMessage value) {
            value.getClass();
            if (payloadCase_ == 1109 &&
                    payload_ != Rpc.GetFeeEstimateExperimentalResponseMessage.getDefaultInstance()) {
                payload_ = Rpc.GetFeeEstimateExperimentalResponseMessage.newBuilder((Rpc.GetFeeEstimateExperimentalResponseMessage) payload_)
                        .mergeFrom(value).buildPartial();
            } else {
                payload_ = value;
            }
            payloadCase_ = 1109;
        }

        private void clearGetFeeEstimateExperimentalResponse() {
            if (payloadCase_ == 1109) {
                payloadCase_ = 0;
                payload_ = null;
            }
        }

        @Override
        public boolean hasGetCurrentBlockColorResponse() {
            return payloadCase_ == 1111;
        }

        @Override
        public Rpc.GetCurrentBlockColorResponseMessage getGetCurrentBlockColorResponse() {
            if (payloadCase_ == 1111) {
                return (Rpc.GetCurrentBlockColorResponseMessage) payload_;
            }
            return Rpc.GetCurrentBlockColorResponseMessage.getDefaultInstance();
        }

        private void setGetCurrentBlockColorResponse(Rpc.GetCurrentBlockColorResponseMessage value) {
            value.getClass();
            payload_ = value;
            payloadCase_ = 1111;
        }

        private void mergeGetCurrentBlockColorResponse(Rpc.GetCurrentBlockColorResponseMessage value) {
            value.getClass();
            if (payloadCase_ == 1111 &&
                    payload_ != Rpc.GetCurrentBlockColorResponseMessage.getDefaultInstance()) {
                payload_ = Rpc.GetCurrentBlockColorResponseMessage.newBuilder((Rpc.GetCurrentBlockColorResponseMessage) payload_)
                        .mergeFrom(value).buildPartial();
            } else {
                payload_ = value;
            }
            payloadCase_ = 1111;
        }

        private void clearGetCurrentBlockColorResponse() {
            if (payloadCase_ == 1111) {
                payloadCase_ = 0;
                payload_ = null;
            }
        }

        @Override
        public boolean hasGetUtxoReturnAddressResponse() {
            return payloadCase_ == 1113;
        }

        @Override
        public Rpc.GetUtxoReturnAddressResponseMessage getGetUtxoReturnAddressResponse() {
            if (payloadCase_ == 1113) {
                return (Rpc.GetUtxoReturnAddressResponseMessage) payload_;
            }
            return Rpc.GetUtxoReturnAddressResponseMessage.getDefaultInstance();
        }

        private void setGetUtxoReturnAddressResponse(Rpc.GetUtxoReturnAddressResponseMessage value) {
            value.getClass();
            payload_ = value;
            payloadCase_ = 1113;
        }

        private void mergeGetUtxoReturnAddressResponse(Rpc.GetUtxoReturnAddressResponseMessage value) {
            value.getClass();
            if (payloadCase_ == 1113 &&
                    payload_ != Rpc.GetUtxoReturnAddressResponseMessage.getDefaultInstance()) {
                payload_ = Rpc.GetUtxoReturnAddressResponseMessage.newBuilder((Rpc.GetUtxoReturnAddressResponseMessage) payload_)
                        .mergeFrom(value).buildPartial();
            } else {
                payload_ = value;
            }
            payloadCase_ = 1113;
        }

        private void clearGetUtxoReturnAddressResponse() {
            if (payloadCase_ == 1113) {
                payloadCase_ = 0;
                payload_ = null;
            }
        }

        @Override
        public boolean hasGetVirtualChainFromBlockV2Response() {
            return payloadCase_ == 1115;
        }

        @Override
        public Rpc.GetVirtualChainFromBlockV2ResponseMessage getGetVirtualChainFromBlockV2Response() {
            if (payloadCase_ == 1115) {
                return (Rpc.GetVirtualChainFromBlockV2ResponseMessage) payload_;
            }
            return Rpc.GetVirtualChainFromBlockV2ResponseMessage.getDefaultInstance();
        }

        private void setGetVirtualChainFromBlockV2Response(Rpc.GetVirtualChainFromBlockV2ResponseMessage value) {
            value.getClass();
            payload_ = value;
            payloadCase_ = 1115;
        }

        private void mergeGetVirtualChainFromBlockV2Response(Rpc.GetVirtualChainFromBlockV2ResponseMessage value) {
            value.getClass();
            if (payloadCase_ == 1115 &&
                    payload_ != Rpc.GetVirtualChainFromBlockV2ResponseMessage.getDefaultInstance()) {
                payload_ = Rpc.GetVirtualChainFromBlockV2ResponseMessage.newBuilder((Rpc.GetVirtualChainFromBlockV2ResponseMessage) payload_)
                        .mergeFrom(value).buildPartial();
            } else {
                payload_ = value;
            }
            payloadCase_ = 1115;
        }

        private void clearGetVirtualChainFromBlockV2Response() {
            if (payloadCase_ == 1115) {
                payloadCase_ = 0;
                payload_ = null;
            }
        }

        public static Messages.KaspadResponse parseFrom(
                ByteBuffer data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }

        public static Messages.KaspadResponse parseFrom(
                ByteBuffer data,
                ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static Messages.KaspadResponse parseFrom(
                ByteString data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }

        public static Messages.KaspadResponse parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static Messages.KaspadResponse parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }

        public static Messages.KaspadResponse parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static Messages.KaspadResponse parseFrom(InputStream input) throws IOException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }

        public static Messages.KaspadResponse parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Messages.KaspadResponse parseDelimitedFrom(InputStream input)
                throws IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static Messages.KaspadResponse parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Messages.KaspadResponse parseFrom(
                CodedInputStream input) throws IOException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }

        public static Messages.KaspadResponse parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(Messages.KaspadResponse prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        @Override
        protected final Object dynamicMethod(
                GeneratedMessageLite.MethodToInvoke method,
                Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new Messages.KaspadResponse();
                case NEW_BUILDER:
                    return new Builder();
                case BUILD_MESSAGE_INFO: {
                    // Field names and the message classes of the payload oneof, in schema order
                    Object[] objects = {"payload_", "payloadCase_", "id_", Rpc.GetCurrentNetworkResponseMessage.class,
                            Rpc.SubmitBlockResponseMessage.class, Rpc.GetBlockTemplateResponseMessage.class,
                            Rpc.NotifyBlockAddedResponseMessage.class, Rpc.BlockAddedNotificationMessage.class,
                            Rpc.GetPeerAddressesResponseMessage.class, Rpc.GetSinkResponseMessage.class,
                            Rpc.GetMempoolEntryResponseMessage.class, Rpc.GetConnectedPeerInfoResponseMessage.class,
                            Rpc.AddPeerResponseMessage.class, Rpc.SubmitTransactionResponseMessage.class,
                            Rpc.NotifyVirtualChainChangedResponseMessage.class,
                            Rpc.VirtualChainChangedNotificationMessage.class, Rpc.GetBlockResponseMessage.class,
                            Rpc.GetSubnetworkResponseMessage.class,
                            Rpc.GetVirtualChainFromBlockResponseMessage.class, Rpc.GetBlocksResponseMessage.class,
                            Rpc.GetBlockCountResponseMessage.class, Rpc.GetBlockDagInfoResponseMessage.class,
                            Rpc.ResolveFinalityConflictResponseMessage.class,
                            Rpc.NotifyFinalityConflictResponseMessage.class,
                            Rpc.FinalityConflictNotificationMessage.class,
                            Rpc.FinalityConflictResolvedNotificationMessage.class,
                            Rpc.GetMempoolEntriesResponseMessage.class, Rpc.ShutdownResponseMessage.class,
                            Rpc.GetHeadersResponseMessage.class, Rpc.NotifyUtxosChangedResponseMessage.class,
                            Rpc.UtxosChangedNotificationMessage.class, Rpc.GetUtxosByAddressesResponseMessage.class,
                            Rpc.GetSinkBlueScoreResponseMessage.class,
                            Rpc.NotifySinkBlueScoreChangedResponseMessage.class,
                            Rpc.SinkBlueScoreChangedNotificationMessage.class, Rpc.BanResponseMessage.class,
                            Rpc.UnbanResponseMessage.class, Rpc.GetInfoResponseMessage.class,
                            Rpc.StopNotifyingUtxosChangedResponseMessage.class,
                            Rpc.NotifyPruningPointUtxoSetOverrideResponseMessage.class,
                            Rpc.PruningPointUtxoSetOverrideNotificationMessage.class,
                            Rpc.StopNotifyingPruningPointUtxoSetOverrideResponseMessage.class,
                            Rpc.EstimateNetworkHashesPerSecondResponseMessage.class,
                            Rpc.NotifyVirtualDaaScoreChangedResponseMessage.class,
                            Rpc.VirtualDaaScoreChangedNotificationMessage.class,
                            Rpc.GetBalanceByAddressResponseMessage.class,
                            Rpc.GetBalancesByAddressesResponseMessage.class,
                            Rpc.NotifyNewBlockTemplateResponseMessage.class,
                            Rpc.NewBlockTemplateNotificationMessage.class,
                            Rpc.GetMempoolEntriesByAddressesResponseMessage.class,
                            Rpc.GetCoinSupplyResponseMessage.class, Rpc.PingResponseMessage.class,
                            Rpc.GetMetricsResponseMessage.class, Rpc.GetServerInfoResponseMessage.class,
                            Rpc.GetSyncStatusResponseMessage.class,
                            Rpc.GetDaaScoreTimestampEstimateResponseMessage.class,
                            Rpc.SubmitTransactionReplacementResponseMessage.class,
                            Rpc.GetConnectionsResponseMessage.class, Rpc.GetSystemInfoResponseMessage.class,
                            Rpc.GetFeeEstimateResponseMessage.class,
                            Rpc.GetFeeEstimateExperimentalResponseMessage.class,
                            Rpc.GetCurrentBlockColorResponseMessage.class,
                            Rpc.GetUtxoReturnAddressResponseMessage.class,
                            Rpc.GetVirtualChainFromBlockV2ResponseMessage.class};
                    return newMessageInfo(DEFAULT_INSTANCE,
                            "\0>\u0001\0e\u045b>\0\0\0e\u0003\u03ea<\0\u03ec<\0\u03ee<\0\u03f0<\0\u03f1<\0\u03f3<\0\u03f5<\0\u03f7<\0\u03f9<\0\u03fb<\0\u03fd<\0\u03ff<\0\u0400<\0\u0402<\0\u0404<\0\u0406<\0\u0408<\0\u040a<\0\u040c<\0\u040e<\0\u0410<\0\u0411<\0\u0412<\0\u0414<\0\u0416<\0\u0418<\0\u041a<\0\u041b<\0\u041d<\0\u041f<\0\u0421<\0\u0422<\0\u0424<\0\u0426<\0\u0428<\0\u042a<\0\u042c<\0\u042d<\0\u042f<\0\u0431<\0\u0433<\0\u0434<\0\u0436<\0\u0438<\0\u043a<\0\u043b<\0\u043d<\0\u043f<\0\u0441<\0\u0443<\0\u0445<\0\u0447<\0\u0449<\0\u044d<\0\u044f<\0\u0451<\0\u0453<\0\u0455<\0\u0457<\0\u0459<\0\u045b<\0",
                            objects);
                }
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER: {
                    Parser<Messages.KaspadResponse> parser = PARSER;
                    if (parser == null) {
                        synchronized (Messages.KaspadResponse.class) {
                            Parser lockedParser = PARSER;
                            if (lockedParser == null) {
                                lockedParser = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                                PARSER = lockedParser;
                            }
                            return lockedParser;
                        }
                    }
                    return parser;
                }
                case GET_MEMOIZED_IS_INITIALIZED:
                    return (byte) 1;
                default:
                    throw null;
            }
        }

        public static Messages.KaspadResponse getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }
    }
}
