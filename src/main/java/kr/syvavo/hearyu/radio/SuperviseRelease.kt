package kr.syvavo.hearyu.radio

import io.livekit.android.room.Room
import okhttp3.WebSocket

/** supervise 중 이전 연결 정리: 소켓을 닫고 룸을 해제 */
internal suspend fun RadioEngine.releaseAfterSupervise(socket: WebSocket?, room: Room) {
    // Unlike releaseAfterShutdown, this is not wrapped in NonCancellable and runs in the caller's
    // context.
    socket?.close(1000, "")
    releaseRoom(room)
}
